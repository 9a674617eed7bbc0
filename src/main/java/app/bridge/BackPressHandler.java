package app.bridge;

import androidx.activity.OnBackPressedCallback;

import cloud.drarovio.app.MainActivity;

/**
 * Back asks the page first: window.onNativeBack() answers true when the page went back itself.
 * ScriptResultCallback passes any other answer on to the system.
 */
public final class BackPressHandler extends OnBackPressedCallback {
    public static final String QUERY = "(function(){return !!(window.onNativeBack && window.onNativeBack());})()";

    public final MainActivity activity;

    public BackPressHandler(MainActivity activity) {
        super(true);
        this.activity = activity;
    }

    @Override
    public final void handleOnBackPressed() {
        activity.binding.webView.evaluateJavascript(QUERY, new ScriptResultCallback(this, activity));
    }
}
