package kz.sytemex.seller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/** Starts the app under Robolectric, its host here; run by the README, not by the test suite. */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        System.out.println("Main started: " + shadowOf(main.web).getLastLoadedUrl()
                + ", printer status " + main.printer.status());
    }
}
