package work;

import java.io.Closeable;

import kotlin.io.CloseableKt;

public final class CoreHelpers {
    private CoreHelpers() {
    }

    // Closes the stream; a failure to close is added to cause when there is one, else thrown.
    public static void closeFinally(Closeable closeable, Throwable cause) {
        CloseableKt.closeFinally(closeable, cause);
    }
}
