/*
 * Checks, under Robolectric, the app's search content provider against the server object inherited
 * as the server field. The search helper feeds a text through the suggest path and flattens every
 * row to "id name | description | image", so that whole answers can be compared as lists. getType
 * and query are also checked on known and unknown paths.
 */
package ag.redcomtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.app.SearchManager;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideoSearchProviderTest extends StandIn {
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * The text goes in as the only selection argument. The cursor closes even when an assertion
     * fails later.
     */
    private List<String> search(String text) {
        List<String> rows = new ArrayList<>();
        try (Cursor cursor = resolver.query(Uri.parse("content://ag.redcomtv/search/search_suggest_query"), null, null, new String[]{text}, null)) {
            while (cursor.moveToNext())
                rows.add(cursor.getString(cursor.getColumnIndex("suggest_intent_data_id")) + " " + cursor.getString(cursor.getColumnIndex("suggest_text_1"))
                        + " | " + cursor.getString(cursor.getColumnIndex("suggest_text_2")) + " | " + cursor.getString(cursor.getColumnIndex("suggest_result_card_image")));
        }
        return rows;
    }

    @Test
    public void answersTheSystemSearchFromTheServer() {
        // Only the Morning News entry mentions "news", and it holds both a program and a video. It
        // comes back as two rows: the program row with its cover image first, then the video row
        // with its poster.
        assertEquals(List.of(
                "program/501 Morning News | Daily news and weather | http://127.0.0.1:8024/images/cover/501.png",
                "video/601 Morning News: best of | Highlights of the week's news | http://127.0.0.1:8024/images/poster/601.png"), search("news"));
        // The description is read from the server's fifth catalogue entry, so the expected row
        // follows the seeded data. That entry has only a video, so it gives a single row.
        assertEquals(List.of("video/604 Kids Cartoons | " + server.catalogue.get(4).video().description() + " | http://127.0.0.1:8024/images/poster/604.png"), search("cartoon"));
        // A text that matches nothing gives an empty list, not an error.
        assertEquals(List.of(), search("zzz"));
    }

    @Test
    public void typesAndUnknownUris() {
        // A trailing segment after the suggest path still yields the suggestion MIME type.
        assertEquals(SearchManager.SUGGEST_MIME_TYPE, resolver.getType(Uri.parse("content://ag.redcomtv/search/search_suggest_query/x")));
        assertEquals("vnd.android.cursor.dir/ag.redcomtv.video", resolver.getType(Uri.parse("content://ag.redcomtv/video/7")));
        assertEquals("vnd.android.cursor.dir/ag.redcomtv.video", resolver.getType(Uri.parse("content://ag.redcomtv/program/7")));
        // A video path without an id is not served by query.
        assertThrows(UnsupportedOperationException.class, () -> resolver.query(Uri.parse("content://ag.redcomtv/video"), null, null, null, null));
    }
}
