package app.bridge;

import android.webkit.ValueCallback;

import androidx.activity.OnBackPressedCallback;

import cloud.drarovio.app.MainActivity;
import kotlin.jvm.internal.Intrinsics;

public final class ScriptResultCallback implements ValueCallback {
    public final OnBackPressedCallback callback;

    public final MainActivity activity;

    public ScriptResultCallback(OnBackPressedCallback onBackPressedCallback, MainActivity mainActivity) {
        this.callback = onBackPressedCallback;
        this.activity = mainActivity;
    }

    @Override
    public final void onReceiveValue(Object obj) {
        String it = (String) obj;
        OnBackPressedCallback callback = this.callback;
        MainActivity activity = this.activity;
        Intrinsics.checkNotNullParameter(callback, "$this_addCallback");
        Intrinsics.checkNotNullParameter(activity, "this$0");
        // Any page result other than "true" means the page did not handle back. This callback is
        // disabled while the dispatcher runs, so the press reaches the next handler instead of
        // looping back here. It is then re-enabled for later presses.
        if (!Intrinsics.areEqual(it, "true")) {
            callback.setEnabled(false);
            activity.getOnBackPressedDispatcher().onBackPressed();
            callback.setEnabled(true);
        }
    }
}
