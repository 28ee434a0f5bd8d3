/*
 * Posts the credentials as JSON to auth/login. On success it stores the returned token through Api
 * before passing the reply on, so every later request is signed.
 */
package ag.a24h.api;

/**
 * Signing in; the token the server gives is kept by Api.
 */
public class Auth {
    public enum AuthType {login}

    private static AuthType authType = AuthType.login;

    public String token;

    public static void setAuthType(AuthType type) {
        authType = type;
    }

    public static void login(String login, String password, Api.Loader<Auth> loader) {
        Credentials credentials = new Credentials();
        credentials.login = login;
        credentials.password = password;
        Api.request("POST", "auth/login", credentials, Auth.class, new Api.Loader<Auth>() {
            @Override
            public void onLoad(Auth event) {
                // Stored before the caller hears of success, so its next request already carries
                // the token. A reply without a token stores null, which clears any kept one.
                Api.setToken(event.token);
                loader.onLoad(event);
            }

            @Override
            public void onError(int code, Message message) {
                loader.onError(code, message);
            }
        });
    }

    private static class Credentials {
        String login;
        String password;
    }
}
