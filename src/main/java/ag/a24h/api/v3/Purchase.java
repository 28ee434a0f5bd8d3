/*
 * Wraps a v3 purchase and the server calls made on it. Each request goes through Api.request to a
 * path built by path(), and the decoded answer goes to the caller's loader. getAction() chooses
 * what a click should do from the subscription and the period count. The nested UserPurchase and
 * PurchasePeriod are the shapes that the renew, period-change and period-list answers decode into.
 */
package ag.a24h.api.v3;

import ag.a24h.api.Api;
import ag.a24h.api.billing.PayProduct;
import ag.a24h.api.billing.PurchaseOffer;
import ag.common.data.DataObject;
import ag.common.models.JObject;

import java.io.Serializable;
import java.util.Date;

/**
 * A v3 purchase: a product sold by periods, with the user's subscription to it, if any.
 */
public class Purchase extends PayProduct {
    public int price;
    public int periodsCount;
    public UserPurchase userPurchase;
    private PurchaseSubscription subscription;

    public static class PurchaseSubscription implements Serializable {
        public Date endAt;
        public boolean renew;
    }

    public PurchaseSubscription getSubscription() {
        return subscription;
    }

    /**
     * What a click on the purchase does, from its state on the server.
     */
    public String getAction() {
        if (subscription == null)
            return "can_subscribe";
        // With a subscription, a purchase sold by more than one period always offers a period
        // change, whatever its renew flag is; for example, periodsCount 6 gives can_change_period
        // even while it renews.
        if (periodsCount > 1)
            return "can_change_period";
        // Only with one period or none does the renew flag decide: true gives can_disable_renew
        // and false gives can_enable_renew.
        return subscription.renew ? "can_disable_renew" : "can_enable_renew";
    }

    public void subscribe(Api.Loader<PurchaseOffer.TransactionInfo> loader) {
        Api.request("POST", path("subscribe"), null, PurchaseOffer.TransactionInfo.class, loader);
    }

    /**
     * Turns auto-renewal off.
     */
    public void delete(UserPurchase.LoaderOne loader) {
        Api.request("DELETE", path("renew"), null, UserPurchase.class, loader);
    }

    public void renew(UserPurchase.LoaderOne loader) {
        Api.request("POST", path("renew"), null, UserPurchase.class, loader);
    }

    public void periods(PurchasePeriod.Loader loader) {
        Api.request("GET", path("periods"), null, PurchasePeriod[].class, loader);
    }

    public void change(long periodId, UserPurchase.LoaderOne loader) {
        Api.request("PUT", path("period"), new PeriodChange(periodId), UserPurchase.class, loader);
    }

    /**
     * For id 31 and action "period" this gives v3/purchases/31/period; the id comes from getId()
     * of the DataObject base.
     */
    private String path(String action) {
        return "v3/purchases/" + getId() + "/" + action;
    }

    /**
     * The body of a period change, whose single field carries the chosen period's id.
     */
    private static class PeriodChange {
        final long periodId;

        PeriodChange(long periodId) {
            this.periodId = periodId;
        }
    }

    public static class UserPurchase extends DataObject {
        public String message;
        public PurchasePeriod purchaseType;

        public interface LoaderOne extends Api.Loader<UserPurchase> {
        }
    }

    /**
     * A period the purchase is sold by; its id is the purchase type's id.
     */
    public static class PurchasePeriod extends JObject {
        public String description;
        public int price;

        /**
         * Private, with id 0 and no name, so code outside this class does not build periods; they
         * arrive in the decoded period list.
         */
        private PurchasePeriod() {
            super(0, null);
        }

        /**
         * The period's key for a change request.
         */
        public long get() {
            return getId();
        }

        public interface Loader extends Api.Loader<PurchasePeriod[]> {
        }
    }
}
