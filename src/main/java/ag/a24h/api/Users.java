/*
 * Static holder and requests for user data. load fetches users/self and keeps it in user, which
 * the static checks and other classes read; the other loaders pass the server's reply straight
 * through Api. Nothing here clears user, so it holds the last loaded profile until the next load.
 */
package ag.a24h.api;

import ag.a24h.api.models.Subscription;
import ag.a24h.api.models.settings.ParentalSettings;

import com.google.gson.annotations.SerializedName;

/**
 * The signed-in user, the network info and the user's subscriptions on the server.
 */
public class Users {
    /**
     * Null until the first successful load; allowPayment and isHavePurchases treat null as false.
     */
    public static User user;

    public static class User {
        public long id;
        public String username;
        public boolean allowPayment;
        public Provider provider;
        public ParentalSettings parental;
    }

    public static void load(Api.Loader<User> loader) {
        Api.request("GET", "users/self", null, User.class, new Api.Loader<User>() {
            @Override
            public void onLoad(User event) {
                // Set before the caller's onLoad, so the caller can read Users.user at once.
                user = event;
                loader.onLoad(event);
            }

            @Override
            public void onError(int code, Message message) {
                loader.onError(code, message);
            }
        });
    }

    public static boolean allowPayment() {
        return user != null && user.allowPayment;
    }

    public static class Provider {
        public String name;
        public boolean havePurchases;
        public Contacts landing;

        /**
         * Whether the user's provider sells v3 purchases instead of packets.
         */
        public static boolean isHavePurchases() {
            return user != null && user.provider != null && user.provider.havePurchases;
        }
    }

    public static class Support {
        public String url;
        public String email;
        public String phone;
    }

    public static class Contacts {
        public Support support;
    }

    public static class Network {
        public String remote;
        public Provider provider;
        /**
         * default is a Java keyword, so the JSON key is mapped to another field name.
         */
        @SerializedName("default")
        public Contacts defaultContacts;

        public static void load(Api.Loader<Network> loader) {
            Api.request("GET", "network", null, Network.class, loader);
        }
    }

    public static class Balance {
        public double balance;

        /**
         * A named alias so callers need not spell out the generic type.
         */
        public interface Load extends Api.Loader<Balance> {
        }

        public static void load(Load loader) {
            Api.request("GET", "users/self/balance", null, Balance.class, loader);
        }
    }

    /**
     * Turns renewal off for the subscription to the packet packetId.
     */
    public static void unSubscribe(long packetId, Subscription.LoaderOne loader) {
        // The id goes in the query, so Api appends the token with "&".
        Api.request("DELETE", "users/self/subscriptions?packetId=" + packetId, null, Subscription.class, loader);
    }

    /**
     * Turns renewal back on for the subscription id; answers with all subscriptions.
     */
    public static void reSubscribe(long id, Subscription.Loader loader) {
        Api.request("PUT", "users/self/subscriptions/" + id, null, Subscription[].class, loader);
    }
}
