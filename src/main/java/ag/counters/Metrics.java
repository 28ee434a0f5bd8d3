/*
 * Keeps a stack of earlier pages next to the current one. page() pushes the current page and moves
 * on, pageIndex() empties the stack, and back() pops until it reaches the named page. Every step
 * is also logged.
 */
package ag.counters;

import android.util.Log;

import java.util.ArrayDeque;

/**
 * Tracks the page the user is on; pages and events go to the log, which stands in for the analytics
 * service.
 */
public class Metrics {
    private static final String TAG = "Metrics";
    private static final ArrayDeque<String> pages = new ArrayDeque<>();
    private static String currentPage = "";

    public static void page(String name, long id) {
        pages.push(currentPage);
        currentPage = name;
        Log.i(TAG, "page: " + name + " id: " + id);
    }

    /**
     * A top-level page: the way back starts again from here.
     */
    public static void pageIndex(String name) {
        pages.clear();
        currentPage = name;
        Log.i(TAG, "pageIndex: " + name);
    }

    /**
     * Returns to the given page, dropping every page opened after it.
     */
    public static void back(String name) {
        // After pageIndex("main"), page("a") and page("b"), the stack holds a, then main;
        // back("main") pops a, then main, and stops with the stack empty.
        while (!pages.isEmpty() && !name.equals(currentPage))
            currentPage = pages.pop();
        // Set even when the name was never on the stack, in which case the loop has already
        // emptied it.
        currentPage = name;
        Log.i(TAG, "back: " + name);
    }

    public static String getCurrentPage() {
        return currentPage;
    }

    public static void event(String name, long id) {
        event(name, id, "", "");
    }

    public static void event(String name, long id, String value, String category) {
        Log.i(TAG, "event: " + name + " id: " + id + " " + value + " " + category);
    }
}
