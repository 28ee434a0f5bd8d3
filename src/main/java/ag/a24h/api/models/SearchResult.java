/*
 * Gson model of one search hit: program and video are each null when absent, and Item looks up its
 * images by type.
 */
package ag.a24h.api.models;

import ag.common.data.DataObject;

/**
 * One search hit: a program, a video, or both.
 */
public class SearchResult {
    public Item program;
    public Item video;

    public static class Item extends DataObject {
        public String name;
        public String description;
        public Image[] images;

        /**
         * The address of the image of that type (cover, poster), or null.
         */
        public String getImage(String type) {
            // Returns the first match, or null when images is missing or none match. Calling
            // equals on type avoids a failure on images that lack a type.
            if (images != null)
                for (Image image : images)
                    if (type.equals(image.type))
                        return image.src;
            return null;
        }
    }

    public static class Image {
        public String type;
        public String src;
    }
}
