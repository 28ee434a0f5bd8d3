/*
 * Gson model of a subscription, with loader aliases for requests that answer with one subscription
 * or with an array.
 */
package ag.a24h.api.models;

import ag.a24h.api.Api;
import ag.a24h.api.billing.Packet;
import ag.common.data.DataObject;

/**
 * A user's subscription to a packet.
 */
public class Subscription extends DataObject {
    public Packet packet;
    public String type;
    public boolean isPaused;
    /**
     * Boxed, so it is null when the server leaves it out.
     */
    public Boolean allowDeletePaused;
    public boolean renew;
    public String message;

    public interface Loader extends Api.Loader<Subscription[]> {
    }

    public interface LoaderOne extends Api.Loader<Subscription> {
    }
}
