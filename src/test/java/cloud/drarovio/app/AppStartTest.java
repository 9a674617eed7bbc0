package cloud.drarovio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import app.bridge.WebBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void launcherShowsThePageWithTheBridge() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof BudoorApp);
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity activity = controller.get();
            ShadowWebView web = shadowOf(activity.binding.webView);
            assertEquals("file:///android_asset/www/index.html", web.getLastLoadedUrl());
            assertTrue(web.getJavascriptInterface("AndroidApp") instanceof WebBridge);
            assertEquals(View.GONE, activity.binding.errorPanel.getVisibility());
        }
    }
}
