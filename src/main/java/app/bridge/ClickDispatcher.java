/*
 * Dispatches a click by its integer kind. Kind 0 hides MainActivity's error panel, the one
 * MainWebViewClient shows on a main-frame load failure, then reloads the WebView so the page is
 * fetched again.
 */
package app.bridge;

import android.view.View;

import cloud.drarovio.app.MainActivity;
import kotlin.jvm.internal.Intrinsics;
import shared.ActivityMainBinding;

/**
 * A click listener selected by kind. Kind 0, the error panel's retry button, takes the MainActivity
 * as target; no other kind is in use.
 */
public final class ClickDispatcher implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public ClickDispatcher(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0: {
                MainActivity activity = (MainActivity) target;
                ActivityMainBinding activityMainBinding = activity.binding;
                // binding is read once per use; if it is still unset, either read throws through
                // throwUninitializedPropertyAccessException, so the throw null after it is never
                // reached.
                if (activityMainBinding == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    throw null;
                }
                activityMainBinding.errorPanel.setVisibility(View.GONE);
                ActivityMainBinding activityMainBinding2 = activity.binding;
                if (activityMainBinding2 != null) {
                    activityMainBinding2.webView.reload();
                    return;
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    throw null;
                }
            }
            // Any kind other than 0 ignores the click.
            default:
                return;
        }
    }
}
