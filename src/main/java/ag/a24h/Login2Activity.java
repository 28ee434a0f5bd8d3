/*
 * Signs the user in and moves on to the packets screen. A token already in preferences goes
 * straight to loadUser. Otherwise the form's sign_in button posts the login and password, and
 * success there also leads to loadUser, which opens the packets screen and finishes this one. The
 * network info request runs alongside and only fills the IP field. Every server answer comes back
 * on the main thread, so the callbacks touch views directly.
 */
package ag.a24h;

import ag.a24h._leanback.activities.PacketsActivity;
import ag.a24h.api.Api;
import ag.a24h.api.Auth;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.common.tools.WinTools;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

/**
 * The login/password form. It shows the network info through showSupport(); a kept token signs
 * in without the form.
 */
public class Login2Activity extends FragmentActivity {
    private static final String TAG = "Login2Activity";
    protected TextView mVersion;
    private EditText login;
    private EditText password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come first, because Api.getToken below reads preferences through the context
        // WinTools holds.
        WinTools.setContext(this);
        setContentView(R.layout.activity_login);
        mVersion = findViewById(R.id.version);
        login = findViewById(R.id.login);
        password = findViewById(R.id.password);
        findViewById(R.id.sign_in).setOnClickListener(v -> signIn());
        Users.Network.load(new Api.Loader<Users.Network>() {
            @Override
            public void onLoad(Users.Network network) {
                showSupport(network);
            }

            @Override
            public void onError(int code, Message message) {
                Log.e(TAG, "network: " + message.getMessage());
            }
        });
        // The form stays visible until the profile answer arrives, and a failed check leaves it
        // usable.
        if (Api.getToken() != null)
            loadUser();
    }

    protected void showSupport(Users.Network network) {
        ((TextView) findViewById(R.id.ipVal)).setText(network.remote);
    }

    private void signIn() {
        // The login is trimmed, but the password is taken exactly as typed, spaces included.
        String name = login.getText().toString().trim();
        String secret = password.getText().toString();
        if (name.isEmpty() || secret.isEmpty()) {
            Toast.makeText(this, R.string.login_empty, Toast.LENGTH_LONG).show();
            return;
        }
        Auth.login(name, secret, new Api.Loader<Auth>() {
            @Override
            public void onLoad(Auth event) {
                // Auth.login has already stored the new token, so this profile request carries it.
                loadUser();
            }

            @Override
            public void onError(int code, Message message) {
                Toast.makeText(Login2Activity.this, message.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Reads the profile with the kept token and opens the packets screen; a refused token is
     * dropped and the form stays.
     */
    private void loadUser() {
        Users.load(new Api.Loader<Users.User>() {
            @Override
            public void onLoad(Users.User user) {
                startActivity(new Intent(Login2Activity.this, PacketsActivity.class));
                // Finishing removes the login screen, so pressing back on the packets screen does
                // not return here.
                finish();
            }

            @Override
            public void onError(int code, Message message) {
                // Only 401 clears the token. Other codes, such as 0 for a network failure, keep
                // it, so the next launch tries the kept token again.
                if (code == 401)
                    Api.setToken(null);
                Toast.makeText(Login2Activity.this, message.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }
}
