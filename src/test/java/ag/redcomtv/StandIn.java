/*
 * Gives each test a new ApiServer on port 8024 and helpers to drive the screens. signIn() and
 * open() start activities. waitFor() pumps the main looper while the server answers on its own
 * thread. find(), click(), dialog() and press() locate views by their text and act on them.
 */
package ag.redcomtv;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import ag.a24h._leanback.activities.PacketsActivity;
import ag.a24h.api.billing.PayProduct;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import server.ApiServer;

/**
 * Runs each test against a freshly seeded stand-in server at the app's api_url.
 */
public abstract class StandIn {
    protected ApiServer server;
    private final List<ActivityController<PacketsActivity>> screens = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        // A new server for each test, so account changes made in one test never reach the next.
        server = ApiServer.start(8024);
    }

    @After
    public void stopServer() {
        // Screens are destroyed first, while the server still answers.
        for (ActivityController<PacketsActivity> screen : screens)
            screen.destroy();
        server.stop();
    }

    /**
     * Runs the main looper until the condition holds (the requests answer from another thread).
     */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of 10 ms of looper time and 10 ms of real sleep, about five seconds of
        // real waiting before it gives up.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            // Checked after the looper runs, so waitFor(() -> true) runs exactly one round, which
            // tests use to let posted work finish.
            if (condition.getAsBoolean())
                return;
            // The real sleep gives the server thread time to answer.
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    /**
     * Signs in from the launcher activity and starts the screen it opens.
     */
    protected PacketsActivity signIn(String login) throws InterruptedException {
        // PayProduct.isOpen is static and would carry over from an earlier test, so it is reset
        // before any screen is built.
        PayProduct.isOpen = false;
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.login)).setText(login);
        ((EditText) activity.findViewById(R.id.password)).setText(login);
        // Every test account uses its login as its password.
        activity.findViewById(R.id.sign_in).performClick();
        waitFor(activity::isFinishing);
        assertEquals(PacketsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        return open();
    }

    /**
     * Starts the packets screen, as the signed-in app does.
     */
    protected PacketsActivity open() {
        ActivityController<PacketsActivity> screen = Robolectric.buildActivity(PacketsActivity.class).setup();
        // Kept so that stopServer can destroy it.
        screens.add(screen);
        return screen.get();
    }

    /**
     * The text view whose text starts with this text, or null.
     */
    protected static TextView find(View view, String text) {
        // Only shown text views count, and a prefix match is enough, so a two-line card is found
        // by its first line; the search is depth first and returns the first hit.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().startsWith(text))
            return (TextView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    protected static void click(View view) throws InterruptedException {
        // Walks up from a text view to the nearest ancestor that handles clicks, such as the card
        // or button that holds it.
        while (!view.hasOnClickListeners())
            view = (View) view.getParent();
        view.performClick();
        // Each click is followed by one looper round, so the work it posts runs.
        waitFor(() -> true);
    }

    /**
     * Waits for a shown dialog whose text holds this text, and returns it.
     */
    protected static Dialog dialog(String text) throws InterruptedException {
        // Only the latest dialog is checked, and it must be showing.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text) != null);
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Waits for the dialog with this text and presses its OK button.
     */
    protected static void press(String text) throws InterruptedException {
        click(dialog(text).findViewById(R.id.dialog_ok));
    }
}
