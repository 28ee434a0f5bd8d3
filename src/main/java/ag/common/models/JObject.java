/*
 * Sets both the id and the name in its constructor, and PurchasePeriod builds on it.
 */
package ag.common.models;

import ag.common.data.DataObject;

/**
 * A named entry of a choice list.
 */
public class JObject extends DataObject {
    public String name;

    public JObject(long id, String name) {
        this.id = id;
        this.name = name;
    }
}
