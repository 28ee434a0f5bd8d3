/*
 * Reads the app's version name through the package manager for the context kept by WinTools, so
 * that context must be set before this is called.
 */
package ag.common.wrapper;

import ag.common.tools.WinTools;

import android.content.Context;
import android.content.pm.PackageManager;

public class PropertyWrapper {
    /**
     * The installed package's version name, "" when it can't be read.
     */
    public static String version() {
        Context context = WinTools.getContext();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
