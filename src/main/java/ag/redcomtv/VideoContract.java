/*
 * Constants that name the content provider's authority and paths and the MIME type for video rows.
 */
package ag.redcomtv;

import android.content.ContentResolver;
import android.provider.BaseColumns;

final class VideoContract {

    static final String PATH_VIDEO = "video";
    static final String PATH_PROGRAM = "program";

    static final class VideoEntry implements BaseColumns {
        /**
         * CONTENT_AUTHORITY is a compile-time constant, so using it above its declaration still
         * yields the full value.
         */
        static final String CONTENT_TYPE =  ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + CONTENT_AUTHORITY + "." + PATH_VIDEO;

    }

    static final String CONTENT_AUTHORITY = "ag.redcomtv";
}
