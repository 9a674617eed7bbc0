/*
 * Holds the four views of one inflated activity_main as final fields, so the activity reaches them
 * without looking them up again.
 */
package shared;

import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.webkit.WebView;

/**
 * The views of layout activity_main that MainActivity looks up.
 */
public final class ActivityMainBinding {
    public final FrameLayout rootView;
    public final LinearLayout errorPanel;
    public final Button retryButton;
    public final WebView webView;

    public ActivityMainBinding(FrameLayout rootView, LinearLayout errorPanel, Button retryButton, WebView webView) {
        this.rootView = rootView;
        this.errorPanel = errorPanel;
        this.retryButton = retryButton;
        this.webView = webView;
    }
}
