/*
 * Keeps the current context, the current activity and a key-blocking flag in static fields shared
 * by the whole process. Base24hFragment.init() sets the context from its activity.
 */
package ag.common.tools;

import android.app.Activity;
import android.content.Context;

/**
 * The current context and activity, and the switch that holds key events back while a request runs.
 */
public class WinTools {
    private static Context context;
    private static Activity activity;
    private static boolean blockKeys;

    public static void setContext(Context value) {
        // A context that is not an activity leaves the last activity in place, so getActivity()
        // can return an older screen than getContext().
        if (value instanceof Activity)
            activity = (Activity) value;
        context = value;
    }

    public static Context getContext() {
        return context;
    }

    public static Activity getActivity() {
        return activity;
    }

    /**
     * Needs setContext to have run first; with no context set, this throws.
     */
    public static String getString(int resId) {
        return context.getString(resId);
    }

    public static void blockKeyEvents(boolean block) {
        blockKeys = block;
    }

    public static boolean isBlockKeyEvents() {
        return blockKeys;
    }
}
