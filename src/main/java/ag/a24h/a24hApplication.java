/*
 * Gives WinTools the application context at process start, before any activity sets its own.
 */
package ag.a24h;

import ag.common.tools.WinTools;

import android.app.Application;

/**
 * Makes the app's context reachable before any screen starts.
 */
public class a24hApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        WinTools.setContext(this);
    }
}
