/*
 * Content provider that answers system search suggestion queries by calling the remote search API
 * and turning the results into a suggestion cursor. A static UriMatcher, built once from the
 * VideoContract authority and paths, routes each URI to an int code. query handles only the search
 * suggestion code: it reads the query text, fetches JSON, parses it with Gson and hands the array
 * to convert. getType maps the same codes to MIME types, and the write operations store nothing.
 */
package ag.redcomtv;

import ag.a24h.api.Api;
import ag.a24h.api.models.SearchResult;
import ag.common.tools.WinTools;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.util.Log;

import com.google.gson.Gson;

public class VideoSearchProvider extends ContentProvider {
    /**
     * Built when the class loads, before any instance exists, so query and getType can share it.
     */
    private static final UriMatcher sUriMatcher = buildUriMatcher();

    private static final int VIDEO =              1;
    private static final int VIDEO_WITH_CATEGORY =2;

    // идентификаторы поиска
    private static final int SEARCH_SUGGEST =   3;
    private static final int REFRESH_SHORTCUT =  4;

    private static final int PROGRAM_WITH_ID=5;

    private static UriMatcher buildUriMatcher() {
        final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        final String authority = VideoContract.CONTENT_AUTHORITY;

        matcher.addURI(authority, VideoContract.PATH_VIDEO, VIDEO);
        Log.i("SEARCH uri", authority + ">" + VideoContract.PATH_VIDEO);
        // The trailing wildcard matches one path segment, such as the ids that convert writes.
        matcher.addURI(authority, VideoContract.PATH_VIDEO + "/*", VIDEO_WITH_CATEGORY);
        Log.i("SEARCH uri", authority + ">" + VideoContract.PATH_VIDEO + "/*");

        matcher.addURI(authority, VideoContract.PATH_PROGRAM + "/*", PROGRAM_WITH_ID);
        Log.i("SEARCH uri", authority + ">" + VideoContract.PATH_PROGRAM + "/*");


        // Both the bare and the suffixed suggest path map to the same code, so queries with or
        // without the text in the path go the same way.
        matcher.addURI( authority,
                        "search/" + SearchManager.SUGGEST_URI_PATH_QUERY,
                        SEARCH_SUGGEST);

        Log.i("SEARCH uri", authority + ">" + SearchManager.SUGGEST_URI_PATH_QUERY);
        matcher.addURI( authority,
                        "search/" + SearchManager.SUGGEST_URI_PATH_QUERY + "/*",
                        SEARCH_SUGGEST);

        Log.i("SEARCH uri", authority + ">" + SearchManager.SUGGEST_URI_PATH_QUERY + "/*");

        return matcher;
    }

    public VideoSearchProvider() {
    }

    @Override
    public boolean onCreate() {
        // Nothing to prepare here; the matcher is static.
        return true;
    }



    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        Log.i("SEARCH", uri.toString() + " SEARCH_SUGGEST:" + SEARCH_SUGGEST);

        switch (sUriMatcher.match(uri)) {
            case SEARCH_SUGGEST: {
                String  row = "";

                // The search text is taken only from the first selection argument; with no
                // arguments an empty string is searched.
                if(selectionArgs!=null && selectionArgs.length>0) row = selectionArgs[0];
                if(selectionArgs!=null) Log.i("SEARCH", "row:" + row + " args" + selectionArgs.length);

                // The provider's context is handed to WinTools before the API call.
                WinTools.setContext(getContext());
                // The API call is made synchronously on the thread that calls query.
                String jsonSearch = Api.searchDirect(row);

                SearchResult[] search = new Gson().fromJson(jsonSearch, SearchResult[].class);
                return convert(search);

            }

            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }

    /**
     * Column order must match the value order in each addRow; one result can add up to two rows,
     * program first, then video. For a program with id 42 the row has _id "42", intent data id
     * "program/42" and shortcut id "42".
     */
    private static Cursor convert(SearchResult[] search){
        final MatrixCursor cursor = new MatrixCursor(new String[]{
                "_id",
                "suggest_text_1",
                "suggest_result_card_image",
                "suggest_text_2",
                "suggest_intent_data_id",
                SearchManager.SUGGEST_COLUMN_SHORTCUT_ID,
                SearchManager.SUGGEST_COLUMN_VIDEO_WIDTH,
                SearchManager.SUGGEST_COLUMN_VIDEO_HEIGHT
        });
        for (SearchResult res: search) {
                if( res.program !=null )  cursor.addRow(new Object[]{
                        String.valueOf(res.program.getId()),
                        res.program.name,
                        res.program.getImage("cover"),
                        res.program.description,
                        "program" + "/" + res.program.getId(),
                        String.valueOf(res.program.getId()),
                        1080,
                        810
                });
                if( res.video !=null )  cursor.addRow(new Object[]{
                        String.valueOf(res.video.getId()),
                        res.video.name,
                        res.video.getImage("poster"),
                        res.video.description,
                        "video" + "/" + res.video.getId(),
                        String.valueOf(res.video.getId()),
                        1080,
                        810
                });

        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // Use the Uri Matcher to determine what kind of URI this is.
        final int match = sUriMatcher.match(uri);
        switch (match) {
            case VIDEO_WITH_CATEGORY:
            case VIDEO:
            case PROGRAM_WITH_ID:
                // Plain video, video paths and program paths all share the directory MIME type.
                return VideoContract.VideoEntry.CONTENT_TYPE;
            case SEARCH_SUGGEST:
                return SearchManager.SUGGEST_MIME_TYPE;
            case REFRESH_SHORTCUT:
                return SearchManager.SHORTCUT_MIME_TYPE;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return Uri.parse("");
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        // The ContentProvider default calls insert once per value.
        return super.bulkInsert(uri, values);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // A null selection throws; any other selection deletes nothing and returns 0.
        if(selection == null){
            throw new UnsupportedOperationException("Cannot " +
                    "delete without selection specified.");
        }
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

}
