/*
 * TV entry point reusing the login and support behaviour unchanged.
 */
package ag.redcomtv;

public class TvLoginActivity extends LoginActivity {

}
