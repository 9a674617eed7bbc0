/*
 * Opens the system share sheet with plain text built from the page's text and an optional link;
 * WebBridge.shareText posts it to the UI thread.
 */
package app.bridge;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import android.content.Intent;

import cloud.drarovio.app.MainActivity;

public final class ShareTextTask extends Lambda implements Function0 {
    public final String text;
    public final String url;
    public final WebBridge bridge;

    public ShareTextTask(WebBridge bridge, String text, String url) {
        super(0);
        this.bridge = bridge;
        this.text = text;
        this.url = url;
    }

    @Override
    public final Object invoke() {
        MainActivity mainActivity = this.bridge.activity;
        String text = this.text;
        Intrinsics.checkNotNullParameter(text, "text");
        String url = this.url;
        Intrinsics.checkNotNullParameter(url, "url");
        // A blank url, empty or whitespace only, is dropped: text "Hi" with url " " shares "Hi",
        // while url "u" shares "Hi", a newline, then "u".
        String message = StringsKt.isBlank(url) ? text : text + "\n" + url;
        Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("text/plain");
        intent.putExtra("android.intent.extra.TEXT", message);
        // A null chooser title leaves the system's default heading in place.
        mainActivity.startActivity(Intent.createChooser(intent, null));
        return Unit.INSTANCE;
    }
}
