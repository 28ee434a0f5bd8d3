/*
 * Login screen for this app that fixes sign-in to login and password and fills the support and
 * version texts from the network details passed in. The base login activity calls showSupport with
 * a Users.Network. That method picks the provider's landing support contacts over the default
 * ones, fills any missing landing field from the defaults, and builds two version lines: one from
 * PropertyWrapper and the provider name, one from the installed package's version name.
 */
package ag.redcomtv;

import ag.a24h.Login2Activity;
import ag.a24h.api.Auth;
import ag.a24h.api.Users;
import ag.common.wrapper.PropertyWrapper;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

public class LoginActivity  extends Login2Activity {
    private static final String TAG = "LoginActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The base class sets up first; the auth type is chosen only afterwards.
        super.onCreate(savedInstanceState);

        // если используются только логин/парол
        Auth.setAuthType(Auth.AuthType.login);
    }


    @Override
    protected void showSupport(Users.Network network){
        String support;
        // Null fields become empty strings so the equals checks below cannot throw; the values are
        // written back into the passed network object, so later readers see them too.
        if(network.defaultContacts.support.url==null) network.defaultContacts.support.url="";
        if(network.defaultContacts.support.email==null) network.defaultContacts.support.email="";
        if(network.defaultContacts.support.phone==null) network.defaultContacts.support.phone="";

        // The first format argument is the phone; the second is always the same fixed string.
        support = getResources().getString(R.string.login_support,
                network.defaultContacts.support.phone,
                "+7 (000) 000000"
        );
        // With url, email and phone all empty there is nothing to show, so the support text is
        // blanked.
        if(network.defaultContacts.support.url.equals("") &&
                network.defaultContacts.support.email.equals("") &&
                network.defaultContacts.support.phone.equals("") ){
            support = "";
        }
        // Provider landing contacts, when present, replace the default text; each missing landing
        // field is copied from the already normalised defaults, so the empty-check below cannot
        // meet a null.
        if(network.provider!=null && network.provider.landing!=null && network.provider.landing.support!=null){
            if(network.provider.landing.support.url==null) network.provider.landing.support.url = network.defaultContacts.support.url;
            if(network.provider.landing.support.email==null) network.provider.landing.support.email = network.defaultContacts.support.email;
            if(network.provider.landing.support.phone==null) network.provider.landing.support.phone = network.defaultContacts.support.phone;

            support = getResources().getString(R.string.login_support,
                    network.provider.landing.support.phone,
                    "+7 (000) 000000"
            );
            if(network.provider.landing.support.url.equals("") &&
                    network.provider.landing.support.email.equals("") &&
                    network.provider.landing.support.phone.equals("") ){
                support = "";
            }
        }
        // Layouts without a support view are skipped rather than failing.
        if(findViewById(R.id.support) != null)
            ((TextView) findViewById(R.id.support)).setText(support);

        // show ip address and version
        Log.i(TAG, "ip:" + network.remote);
        // mVersion gets the wrapper version and the provider name, or an empty name when there is
        // no provider.
        if( mVersion != null ){
            mVersion.setText(getString(R.string.login_app_info, PropertyWrapper.version(), network.remote, network.provider==null?"":network.provider.name));
        }
        try {
            // ipVal uses the package's own versionName and leaves the provider slot empty.
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String ipVer = getResources().getString(R.string.login_app_info,
                    pInfo.versionName,
                    network.remote,
                    ""
            );

            if(findViewById(R.id.ipVal) != null)
                ((TextView)findViewById(R.id.ipVal)).setText(ipVer);

        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, ipVal keeps its previous text.
            e.printStackTrace();
        }
    }

}
