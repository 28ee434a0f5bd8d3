/*
 * Every model extends this class: subclasses set the protected id, and others read it through
 * getId().
 */
package ag.common.data;

import java.io.Serializable;

/**
 * Base of every item the server sends: an id, kept when the item travels in an Intent.
 */
public class DataObject implements Serializable {
    protected long id;

    public long getId() {
        return id;
    }
}
