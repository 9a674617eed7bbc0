package util;

import java.io.File;

import kotlin.ResultKt;
import kotlin.io.FilesKt;
import kotlin.text.Charsets;

/**
 * The Kotlin standard library calls that the Java files make under this name: UTF-8 file writes and
 * the Result helpers.
 */
public final class ErrorUtils {
    private ErrorUtils() {
    }

    public static void writeText(File file, String text) {
        FilesKt.writeText(file, text, Charsets.UTF_8);
    }

    public static void appendText(File file, String text) {
        FilesKt.appendText(file, text, Charsets.UTF_8);
    }

    // Throws the exception that a failed Result holds; does nothing for a value.
    public static void throwOnFailure(Object result) {
        ResultKt.throwOnFailure(result);
    }

    public static Object createFailure(Throwable exception) {
        return ResultKt.createFailure(exception);
    }
}
