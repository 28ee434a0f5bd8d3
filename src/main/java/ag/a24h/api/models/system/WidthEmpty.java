/*
 * Takes its id and width in the constructor, and the grid turns it into a hidden, unfocusable card
 * of that scaled width.
 */
package ag.a24h.api.models.system;

import ag.common.data.DataObject;

/**
 * An empty spacer item of the given width at the end of a list.
 */
public class WidthEmpty extends DataObject {
    public final int width;

    public WidthEmpty(long id, int width) {
        this.id = id;
        this.width = width;
    }
}
