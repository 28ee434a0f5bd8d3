package ag.redcomtv;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;

import java.util.function.BooleanSupplier;

import server.ApiServer;

/**
 * Runs each test against a freshly seeded stand-in server at the app's api_url.
 */
public abstract class StandIn {
    protected ApiServer server;

    @Before
    public void startServer() throws Exception {
        server = ApiServer.start(8024);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Runs the main looper until the condition holds (the requests answer from another thread).
     */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }
}
