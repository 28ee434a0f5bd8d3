/*
 * Builds its views from dialog_confirm in the constructor and wires both buttons to the
 * ConfirmAction. OK dismisses and then accepts; every other way out goes through cancel(), whose
 * listener reports onCancel.
 */
package ag.a24h._leanback.dialog;

import ag.a24h.R;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;

/**
 * Title, message, an OK button and, when a cancel text is given, a cancel button; the back key
 * cancels too. An ok or error mark may be shown beside the title.
 */
public class ConfirmDialog extends BaseDialog {

    public ConfirmDialog(Context context, String title, String message, String ok, @Nullable String cancel, @Nullable ConfirmAction action) {
        super(context);
        setContentView(R.layout.dialog_confirm);
        ((TextView) findViewById(R.id.dialog_title)).setText(title);
        ((TextView) findViewById(R.id.dialog_message)).setText(message);
        Button okButton = findViewById(R.id.dialog_ok);
        okButton.setText(ok);
        okButton.setOnClickListener(v -> {
            // dismiss does not run the cancel listener, so OK never also reports onCancel.
            dismiss();
            if (action != null)
                action.onAccept();
        });
        Button cancelButton = findViewById(R.id.dialog_cancel);
        // The button is hidden, not removed; back still cancels and reaches onCancel.
        if (cancel == null)
            cancelButton.setVisibility(View.GONE);
        else
            cancelButton.setText(cancel);
        // cancel() rather than dismiss() routes the click through the same listener as the back
        // key.
        cancelButton.setOnClickListener(v -> cancel());
        setOnCancelListener(dialog -> {
            if (action != null)
                action.onCancel();
        });
    }

    /**
     * Returns this so it chains after the factory methods in BaseDialog.
     */
    public ConfirmDialog setShowOk(boolean show) {
        findViewById(R.id.dialog_mark_ok).setVisibility(show ? View.VISIBLE : View.GONE);
        return this;
    }

    public ConfirmDialog setShowError(boolean show) {
        findViewById(R.id.dialog_mark_error).setVisibility(show ? View.VISIBLE : View.GONE);
        return this;
    }
}
