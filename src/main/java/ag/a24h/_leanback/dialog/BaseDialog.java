/*
 * Factory methods that build a ConfirmDialog on the activity WinTools holds. None of them shows
 * the dialog, so callers call show() on the result; the mark setters return the dialog so they can
 * be chained.
 */
package ag.a24h._leanback.dialog;

import ag.common.tools.WinTools;

import android.app.Dialog;
import android.content.Context;

import androidx.annotation.Nullable;

/**
 * The app's dialogs, shown over the current activity.
 */
public class BaseDialog extends Dialog {

    /**
     * onAccept runs for the OK button, and onCancel for the cancel button or the back key; exactly
     * one of them runs per dialog.
     */
    public interface ConfirmAction {
        void onAccept();

        void onCancel();
    }

    public BaseDialog(Context context) {
        super(context);
    }

    /**
     * A message with one button.
     */
    public static ConfirmDialog alert(String title, String message, String ok, @Nullable ConfirmAction action) {
        // A null cancel text hides the cancel button.
        return new ConfirmDialog(WinTools.getActivity(), title, message, ok, null, action);
    }

    /**
     * Same as alert, with the ok mark shown beside the title.
     */
    public static ConfirmDialog alertOk(String title, String message, String ok, @Nullable ConfirmAction action) {
        return alert(title, message, ok, action).setShowOk(true);
    }

    public static ConfirmDialog alertError(String title, String message, String ok, @Nullable ConfirmAction action) {
        return alert(title, message, ok, action).setShowError(true);
    }

    /**
     * A question with an accept and a cancel button.
     */
    public static ConfirmDialog confirm(String title, String message, String ok, String cancel, @Nullable ConfirmAction action) {
        return new ConfirmDialog(WinTools.getActivity(), title, message, ok, cancel, action);
    }
}
