package app.bridge;

import android.text.Editable;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cloud.drarovio.app.MainActivity;
import fields.ActionHolder;
import fields.PasswordField;
import fields.SearchField;
import kotlin.jvm.internal.Intrinsics;
import shared.ActivityMainBinding;

/**
 * One listener serves several click targets. kind selects the branch and fixes the runtime type of
 * target, so a mismatched pair fails with ClassCastException. Any kind outside 0–3 treats target
 * as a PasswordField.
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
                int i = MainActivity.STATE_ZERO;
                Intrinsics.checkNotNullParameter(activity, "this$0");
                ActivityMainBinding activityMainBinding = activity.binding;
                if (activityMainBinding == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    throw null;
                }
                ((LinearLayout) activityMainBinding.errorPanel).setVisibility(8);
                ActivityMainBinding activityMainBinding2 = activity.binding;
                if (activityMainBinding2 != null) {
                    ((WebView) activityMainBinding2.webView).reload();
                    return;
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    throw null;
                }
            }
            case 1:
                ((com.google.android.material.datepicker.m_2) target).H();
                throw null;
            case 2: {
                SearchField sf = (SearchField) target;
                // With no input view, nothing is cleared and update is not called.
                if (sf.input != null) {
                    Editable t = sf.input.getText();
                    if (t != null) {
                        t.clear();
                    }
                    sf.update();
                    return;
                }
                return;
            }
            case 3:
                ((ActionHolder) target).run();
                return;
            default:
                PasswordField pf = (PasswordField) target;
                if (pf.textView != null) {
                    // The cursor position is saved first because swapping the transformation
                    // method can move the cursor. It is restored only if it is non-negative.
                    int pos = pf.textView.getSelectionEnd();
                    TextView textView = pf.textView;
                    // Toggles the field: masked becomes shown, and anything else becomes masked.
                    if (textView != null && (textView.getTransformationMethod() instanceof PasswordTransformationMethod)) {
                        pf.textView.setTransformationMethod(null);
                    } else {
                        pf.textView.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    }
                    if (pos >= 0) {
                        pf.textView.setSelection(pos);
                    }
                    pf.update();
                    return;
                }
                return;
        }
    }
}
