/*
 * A two-argument suspend lambda whose body returns whatever DailyQuoteWorker.fetchQuote returns.
 */
package app.bridge;

import cloud.drarovio.app.DailyQuoteWorker;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.ResultKt;

public final class DailyQuoteFetchAction extends SuspendLambda implements Function2<Object, Object, Object> {
    public DailyQuoteFetchAction(DailyQuoteWorker worker, Continuation continuation) {
        super(2, continuation);
        this.worker = worker;
    }

    @Override
    public final Continuation create(Object scope, Continuation continuation) {
        // Each invoke builds a fresh instance bound to the same worker, so one run's state never
        // carries into another.
        return new DailyQuoteFetchAction(worker, continuation);
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        return ((DailyQuoteFetchAction) create(scope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        // A failed Result passed in is rethrown here before fetchQuote is called.
        ResultKt.throwOnFailure(result);
        return this.worker.fetchQuote();
    }

    public final DailyQuoteWorker worker;
}
