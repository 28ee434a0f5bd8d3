/*
 * Connects fragments and their activities through named events. Every Base24hFragment adds itself
 * to a static set in onCreate and leaves it in onDestroy. call() builds an Intent named after the
 * event and hands it first to every live fragment, then once to each distinct hosting activity
 * that implements EventListener. action() posts the same call to the main looper, so it runs after
 * the current work.
 */
package ag.a24h.common;

import ag.common.tools.WinTools;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A screen part that talks to the others through named events: an event reaches every live
 * Base24hFragment and every host activity that is an EventListener, as onEvent(name, id, intent)
 * with the object in the extra "obj".
 */
public class Base24hFragment extends Fragment {
    /**
     * Insertion order sets the delivery order, so the fragment created earliest hears an event
     * first.
     */
    private static final Set<Base24hFragment> live = new LinkedHashSet<>();
    /**
     * Bound to the main looper, so an event posted from a background thread is still delivered on
     * the main thread.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());
    protected View mMainView;

    public interface EventListener {
        void onEvent(String name, long id, Intent intent);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        live.add(this);
    }

    @Override
    public void onDestroy() {
        live.remove(this);
        super.onDestroy();
    }

    protected void init() {
        WinTools.setContext(getActivity());
    }

    /**
     * Sends the event once the current work on the main thread is done.
     */
    public void action(String name, long id) {
        action(name, id, null);
    }

    public void action(String name, long id, @Nullable Serializable obj) {
        handler.post(() -> call(name, id, obj));
    }

    /**
     * Sends the event at once.
     */
    public void call(String name, long id, @Nullable Serializable obj) {
        Intent intent = new Intent(name);
        if (obj != null)
            intent.putExtra("obj", obj);
        // A set, so an activity that hosts several fragments gets each event only once.
        Set<Activity> hosts = new LinkedHashSet<>();
        // Iterates over a copy, so a fragment created or destroyed while it handles an event does
        // not disturb this loop.
        for (Base24hFragment fragment : new ArrayList<>(live)) {
            if (fragment.getActivity() != null)
                hosts.add(fragment.getActivity());
            fragment.onEvent(name, id, intent);
        }
        // Activities hear the event only after every fragment has had it.
        for (Activity host : hosts)
            if (host instanceof EventListener)
                ((EventListener) host).onEvent(name, id, intent);
    }

    protected void onEvent(String name, long id, Intent intent) {
    }

    public boolean dispatchKeyEvent(KeyEvent event) {
        return false;
    }
}
