package kz.sytemex.seller;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpsServer;

import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.UpdateServer;

/**
 * Starts the app under Robolectric, its host here, against the stand-in update server serving
 * src/test/resources/update. Run by the README, not by the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() throws Exception {
        HttpsServer server = UpdateServer.start(Path.of("src/test/resources/update").toAbsolutePath(), 0);
        System.setProperty("seller.updates", "https://localhost:" + server.getAddress().getPort() + "/");
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        System.out.println("Main started: " + shadowOf(main.web).getLastLoadedUrl()
                + ", printer status " + main.printer.status());
        for (int i = 0; i < 100 && main.update.busy; i++) Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Update check: " + shadowOf(main.web).getLastEvaluatedJavascript());
        server.stop(0);
    }
}
