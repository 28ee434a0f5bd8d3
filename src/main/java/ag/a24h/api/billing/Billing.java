/*
 * Keeps the last loaded packets, subscriptions and v3 purchases in one shared instance, which the
 * packets screen reads through the getters. load fetches them in a chain and reports to a single
 * DataLoader.Loader. pay and restore send single requests whose answers go straight to the
 * caller's loader.
 */
package ag.a24h.api.billing;

import ag.a24h.api.Api;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.models.Subscription;
import ag.a24h.api.v3.Purchase;
import ag.common.data.DataObject;
import ag.common.tools.DataLoader;

/**
 * What the user can buy and has bought, as last loaded from the server, and the payments.
 * The app store's restore is a stand-in: the server answers that there is nothing to restore.
 */
public class Billing {
    public static boolean offerDialog;
    private static final Billing instance = new Billing();
    /**
     * Empty arrays until the first load, so the getters return no items rather than null before
     * then.
     */
    private Packet[] packets = new Packet[0];
    private Subscription[] subscriptions = new Subscription[0];
    private Purchase[] purchases = new Purchase[0];

    public static Billing getInstance() {
        return instance;
    }

    /**
     * Returns the stored array itself, not a copy.
     */
    public DataObject[] getPackets() {
        return packets;
    }

    public DataObject[] getSubscriptions() {
        return subscriptions;
    }

    public DataObject[] getActivePurchases() {
        return purchases;
    }

    /**
     * Loads the packets for sale, the subscriptions and, where the provider sells them, the v3
     * purchases, one after the other.
     */
    public void load(DataLoader.Loader loader) {
        Api.request("GET", "packets", null, Packet[].class, new Step<Packet[]>(loader) {
            @Override
            public void onLoad(Packet[] event) {
                packets = event;
                // Started only after the packets have arrived. Any failure stops the chain, so the
                // arrays not yet reached keep their earlier contents.
                Api.request("GET", "users/self/subscriptions", null, Subscription[].class, new Step<Subscription[]>(loader) {
                    @Override
                    public void onLoad(Subscription[] event) {
                        subscriptions = event;
                        // Depends on Users.user: before the profile is loaded this is false and
                        // purchases are not fetched.
                        if (!Users.Provider.isHavePurchases()) {
                            // The caller's onLoad is called once, at the end of whichever branch
                            // runs.
                            loader.onLoad();
                            return;
                        }
                        Api.request("GET", "v3/purchases", null, Purchase[].class, new Step<Purchase[]>(loader) {
                            @Override
                            public void onLoad(Purchase[] event) {
                                purchases = event;
                                loader.onLoad();
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Supplies the shared error path, forwarding to the outer loader, so each step only has to
     * write onLoad.
     */
    private abstract static class Step<T> implements Api.Loader<T> {
        private final DataLoader.Loader loader;

        Step(DataLoader.Loader loader) {
            this.loader = loader;
        }

        @Override
        public void onError(int code, Message message) {
            loader.onError(code, message);
        }
    }

    /**
     * Buys the packet from the user's balance.
     */
    public void pay(Packet packet, Api.Loader<Subscription> loader) {
        // The body is sent as {"packetId": id}, and the reply is parsed as the new Subscription.
        Api.request("POST", "users/self/subscriptions", new PacketOrder(packet.getId()), Subscription.class, loader);
    }

    public void restore(Api.Loader<DataObject> loader) {
        Api.request("POST", "billing/restore", null, DataObject.class, loader);
    }

    private static class PacketOrder {
        final long packetId;

        PacketOrder(long packetId) {
            this.packetId = packetId;
        }
    }
}
