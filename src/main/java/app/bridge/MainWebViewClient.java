/*
 * Connects WebView page events to MainActivity. A finished page triggers any pending deep link
 * once, and a main-frame load error is logged to AppLog and reveals the error panel that the retry
 * click hides again.
 */
package app.bridge;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cloud.drarovio.app.MainActivity;
import kotlin.jvm.internal.Intrinsics;
import shared.ActivityMainBinding;
import tasks.DeepLinkRunnable;

public final class MainWebViewClient extends WebViewClient {

    public MainWebViewClient(MainActivity activity) {
        super();
        this.activity = activity;
    }

    public final MainActivity activity;

    @Override
    public final void onPageFinished(WebView view, String url) {
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(url, "url");
        super.onPageFinished(view, url);
        // Every page finish, including reloads and navigations, reaches this check; only one with
        // a pending link does anything.
        String link = activity.pendingDeepLink;
        if (link == null) {
            return;
        }
        MainActivity activity = this.activity;
        // Cleared before posting, so a later page finish does not run the same link a second time.
        activity.pendingDeepLink = null;
        // The link runs on the main thread 1200 ms after the finish rather than at once; 9 is
        // passed to DeepLinkRunnable as given.
        new Handler(Looper.getMainLooper()).postDelayed(new DeepLinkRunnable(activity, 9, link), 1200L);
    }

    @Override
    public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(request, "request");
        Intrinsics.checkNotNullParameter(error, "error");
        // Only main-frame failures are logged and shown. Failed subresources leave the page as is.
        // If binding is unset, this throws.
        if (request.isForMainFrame()) {
            AppLog.INSTANCE.log(activity, "WebView", "onReceivedError url=" + request.getUrl() + " code=" + error.getErrorCode() + " desc=" + error.getDescription());
            ActivityMainBinding activityMainBinding = activity.binding;
            if (activityMainBinding != null) {
                activityMainBinding.errorPanel.setVisibility(View.VISIBLE);
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                throw null;
            }
        }
    }
}
