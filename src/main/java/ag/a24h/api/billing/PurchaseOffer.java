/*
 * Holds the reply type of a v3 subscription, which is a DataObject so it can be passed on to the
 * fragment.
 */
package ag.a24h.api.billing;

import ag.common.data.DataObject;

public class PurchaseOffer {
    /**
     * The server's answer to a subscription to a v3 purchase.
     */
    public static class TransactionInfo extends DataObject {
        public String status;
        public String statusDescription;
    }
}
