/*
 * Checks the sign-in screen against the local ApiServer that StandIn starts. It covers the texts
 * read from the server, a sign-in that hands over to PacketsActivity and keeps the token, refused
 * input, and an empty support line. start() waits for the IP line because the screen fills it only
 * after a request answers.
 */
package ag.redcomtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ag.a24h._leanback.activities.PacketsActivity;
import ag.a24h.api.Api;
import ag.a24h.api.Users;

import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends StandIn {

    private LoginActivity start() throws InterruptedException {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        waitFor(() -> text(activity, R.id.ipVal).length() > 0);
        return activity;
    }

    private static String text(LoginActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void signIn(LoginActivity activity, String login, String password) {
        ((EditText) activity.findViewById(R.id.login)).setText(login);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.sign_in).performClick();
    }

    @Test
    public void signsInAndOpensThePacketsScreen() throws Exception {
        LoginActivity activity = start();
        assertEquals("Support: +7 800 555-01-01, +7 (000) 000000", text(activity, R.id.support));
        assertEquals("Version 3.0.3565, IP 127.0.0.1 RedCom TV", text(activity, R.id.version));
        assertEquals("Version 3.0.3565, IP 127.0.0.1 ", text(activity, R.id.ipVal));

        signIn(activity, "demo", "demo");
        // The screen closes itself once the sign-in answer arrives, and the activity it starts
        // must be PacketsActivity.
        waitFor(activity::isFinishing);
        assertEquals(PacketsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("demo", Users.user.username);
        // The token the app now holds must be one the server issued.
        assertTrue(server.tokens.containsKey(Api.getToken()));

        // a later start is signed in with the kept token
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Waiting for the screen to finish is the whole check, because a kept token means the form
        // is never needed.
        waitFor(again::isFinishing);
    }

    @Test
    public void refusesAnEmptyFieldAndAWrongPassword() throws Exception {
        LoginActivity activity = start();
        signIn(activity, "demo", "");
        // Checked without waiting, so the empty field is refused before any request is sent.
        assertEquals("Enter the login and the password", ShadowToast.getTextOfLatestToast());

        signIn(activity, "demo", "wrong");
        // This toast only appears after the server answers, hence the wait; the screen must stay
        // open.
        waitFor(() -> "Wrong login or password".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(!activity.isFinishing());
    }

    @Test
    public void emptySupportFieldsGiveNoSupportText() throws Exception {
        // Both the default support info and the network provider's landing info are emptied, so
        // neither one can fill the line.
        server.defaultSupport = new ApiServer.Support(null, null, null);
        server.networkProvider.landing.support = new ApiServer.Support(null, null, null);
        LoginActivity activity = start();
        assertEquals("", text(activity, R.id.support));
    }
}
