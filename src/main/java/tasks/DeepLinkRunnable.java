package tasks;

import cloud.drarovio.app.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends a deep link to the page as window.handleDeepLink({"target": link}). MainWebViewClient posts
 * it once the page has loaded, with kind 9, the deep-link kind of the page loader's jobs.
 */
public final class DeepLinkRunnable implements Runnable {
    public final MainActivity activity;
    public final int kind;
    public final String link;

    public DeepLinkRunnable(MainActivity activity, int kind, String link) {
        this.activity = activity;
        this.kind = kind;
        this.link = link;
    }

    @Override
    public final void run() {
        try {
            activity.callJs("handleDeepLink", new JSONObject().put("target", link).toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
