/*
 * Holds the resume state of DailyQuoteWorker.doWork across a suspension: the step in label, the
 * value delivered on resume in result, and the saved worker.
 */
package app.bridge;

import cloud.drarovio.app.DailyQuoteWorker;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class DailyQuoteContinuation extends ContinuationImpl {
    public final DailyQuoteWorker ownerWorker;

    // Worker kept across the suspension point of doWork.
    public DailyQuoteWorker savedWorker;

    public int label;

    public Object result;

    public DailyQuoteContinuation(DailyQuoteWorker worker, Continuation continuation) {
        super(continuation);
        this.ownerWorker = worker;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Sets the sign bit of label, keeping the step bits, before passing this same object back
        // into doWork.
        this.label |= Integer.MIN_VALUE;
        return this.ownerWorker.doWork(this);
    }
}
