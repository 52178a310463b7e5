/*
 * Checks under Robolectric that a started Main loads the bundled page, exposes the "app" bridge,
 * and that foreground follows the activity's resume and pause.
 */
package kz.sytemex.seller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    @Test
    public void startShowsPageWithBridge() {
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        Main main = controller.get();
        assertEquals("file:///android_asset/index.html", shadowOf(main.web).getLastLoadedUrl());
        assertNotNull(shadowOf(main.web).getJavascriptInterface("app"));
        assertTrue(main.foreground);
        // setup() ends in onResume, so foreground starts true; pause() runs onPause, which clears
        // it.
        controller.pause();
        assertTrue(!main.foreground);
    }
}
