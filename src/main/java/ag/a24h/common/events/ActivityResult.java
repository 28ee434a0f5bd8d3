/*
 * index() returns the ordinal, so payment_cancel is 0, and reordering the constants changes the
 * ids.
 */
package ag.a24h.common.events;

/**
 * Results that another screen hands back, sent as the id of "on_activity_result".
 */
public enum ActivityResult {
    payment_cancel;

    public int index() {
        return ordinal();
    }
}
