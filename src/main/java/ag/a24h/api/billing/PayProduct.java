/*
 * Base type of the billing products; isOpen is one flag shared by all of them.
 */
package ag.a24h.api.billing;

import ag.common.data.DataObject;

/**
 * Something the user can pay for; index is its place among the products of a list.
 */
public class PayProduct extends DataObject {
    public static boolean isOpen;
    public String name;
    /**
     * transient, so Gson neither reads nor writes it.
     */
    public transient int index;
}
