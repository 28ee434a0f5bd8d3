/*
 * Gathers screen helpers that depend on the context kept by WinTools. scaleVal() and error() both
 * read that context, so WinTools.setContext must have run first.
 */
package ag.common.tools;

import ag.a24h.api.Message;

import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.annotation.Nullable;

/**
 * Screen scale, the back key, and the app-wide error report.
 */
public class GlobalVar {
    private static final String TAG = "GlobalVar";
    private static final GlobalVar instance = new GlobalVar();

    public static GlobalVar GlobalVars() {
        return instance;
    }

    /**
     * Sizes are given for a 1920 pixels wide screen and scaled to the real width.
     */
    public static int scaleVal(int value) {
        // Multiplies before dividing to keep precision: 400 on a 1280-pixel screen gives 512000 /
        // 1920 = 266, and the fraction is dropped.
        return value * WinTools.getContext().getResources().getDisplayMetrics().widthPixels / 1920;
    }

    public static boolean isBack(KeyEvent event) {
        return event.getKeyCode() == KeyEvent.KEYCODE_BACK || event.getKeyCode() == KeyEvent.KEYCODE_ESCAPE;
    }

    public void error(@Nullable Message message, int level) {
        // A null message still shows a toast, with empty text, and level only reaches the log.
        String text = message == null ? "" : message.getMessage();
        Log.e(TAG, "error " + level + ": " + text);
        Toast.makeText(WinTools.getContext(), text, Toast.LENGTH_LONG).show();
    }
}
