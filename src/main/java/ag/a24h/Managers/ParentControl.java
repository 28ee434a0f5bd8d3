/*
 * Shows a PIN dialog over the current activity and reports the outcome through the callback:
 * exactly one of success or cancel runs per dialog. Each opening and each wrong try is counted
 * under keyPage.
 */
package ag.a24h.Managers;

import ag.a24h.R;
import ag.a24h._leanback.dialog.callback.ParentControlCallback;
import ag.a24h.api.Users;
import ag.common.tools.WinTools;
import ag.counters.Metrics;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

/**
 * The parental PIN check.
 */
public class ParentControl {

    /**
     * Asks for the account's parental PIN: the right one calls success(), a wrong one is refused and
     * asked again, cancelling calls cancel().
     */
    public static void parentControlCheck(boolean settings, String keyPage, String description, ParentControlCallback callback) {
        Activity activity = WinTools.getActivity();
        Dialog dialog = new Dialog(activity);
        dialog.setContentView(R.layout.dialog_confirm);
        ((TextView) dialog.findViewById(R.id.dialog_title)).setText(R.string.pincode_title);
        ((TextView) dialog.findViewById(R.id.dialog_message)).setText(description);
        EditText pin = dialog.findViewById(R.id.dialog_input);
        pin.setVisibility(View.VISIBLE);
        Button ok = dialog.findViewById(R.id.dialog_ok);
        ok.setOnClickListener(v -> {
            // Plain string equality with the PIN of the last loaded user, so Users.load must have
            // run first. Nothing is trimmed: "1234 " does not match "1234".
            if (pin.getText().toString().equals(Users.user.parental.pin)) {
                // dismiss, unlike cancel, does not fire the cancel listener, so success and cancel
                // never both run.
                dialog.dismiss();
                callback.success();
            } else {
                Metrics.event(keyPage + "_wrong", 0);
                // The dialog stays open for another try.
                pin.setText("");
                pin.setError(activity.getString(R.string.pincode_wrong));
            }
        });
        dialog.findViewById(R.id.dialog_cancel).setOnClickListener(v -> dialog.cancel());
        // Reached by the cancel button and by the back key alike.
        dialog.setOnCancelListener(d -> callback.cancel());
        Metrics.event(keyPage, 0);
        dialog.show();
    }
}
