/*
 * Receives a WebView script result and, unless it is "true", hands the back press on past this
 * back callback.
 */
package app.bridge;

import android.webkit.ValueCallback;

import androidx.activity.OnBackPressedCallback;

import cloud.drarovio.app.MainActivity;
import kotlin.jvm.internal.Intrinsics;

public final class ScriptResultCallback implements ValueCallback {
    public final OnBackPressedCallback callback;

    public final MainActivity activity;

    public ScriptResultCallback(OnBackPressedCallback callback, MainActivity activity) {
        this.callback = callback;
        this.activity = activity;
    }

    @Override
    public final void onReceiveValue(Object obj) {
        String result = (String) obj;
        if (!Intrinsics.areEqual(result, "true")) {
            // Disabled around the dispatch so onBackPressed skips this callback and reaches the
            // next one instead of calling it again; re-enabled afterwards for later presses.
            callback.setEnabled(false);
            activity.getOnBackPressedDispatcher().onBackPressed();
            callback.setEnabled(true);
        }
    }
}
