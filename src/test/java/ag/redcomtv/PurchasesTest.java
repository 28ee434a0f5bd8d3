/*
 * Tests the v3 purchases shown under the subscriptions menu for the v3 account: subscribing,
 * turning auto-renewal off and on, a cancelled PIN and a period change. Each click goes through
 * Purchase.getAction(), and the renewal and period actions here first ask for the parental PIN.
 * The checks compare the dialogs the app shows with the purchase records on the server.
 */
package ag.redcomtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import ag.a24h._leanback.activities.PacketsActivity;
import ag.a24h.api.billing.Billing;
import ag.a24h.api.v3.Purchase;

import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import server.ApiServer;

/**
 * V3 purchases behind the parental PIN, against the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchasesTest extends StandIn {

    private PacketsActivity purchases() throws InterruptedException {
        // StandIn.signIn uses the login as the password too, so this account signs in as v3 with
        // the password v3.
        PacketsActivity activity = signIn("v3");
        click(activity.findViewById(R.id.menu_subscriptions));
        waitFor(() -> find(activity.getWindow().getDecorView(), "Kids+") != null);
        return activity;
    }

    private ApiServer.Purchase purchase(int id) {
        return server.accounts.get("v3").purchases.stream().filter(p -> p.id == id).findFirst().get();
    }

    private void pin(String pin) throws InterruptedException {
        Dialog dialog = dialog("Enter the parental PIN to pay");
        ((EditText) dialog.findViewById(R.id.dialog_input)).setText(pin);
        click(dialog.findViewById(R.id.dialog_ok));
    }

    private static ListView list(Dialog dialog) {
        // The period dialog puts its ListView as the first child of the content view.
        return (ListView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void subscribesToAPurchase() throws Exception {
        PacketsActivity activity = purchases();
        click(find(activity.getWindow().getDecorView(), "Kids+"));
        // Kids+ has no subscription, so getAction() gives can_subscribe, and the result dialog
        // follows the click with no PIN asked.
        assertNotNull(dialog("Kids+ is active until"));
        assertNotNull(purchase(33).subscription);
        // Once subscribed, the card shows the end date instead of the price.
        waitFor(() -> find(activity.getWindow().getDecorView(), "Kids+\nUntil") != null);
    }

    @Test
    public void turnsAutoRenewalOffAndOnBehindThePin() throws Exception {
        PacketsActivity activity = purchases();
        click(find(activity.getWindow().getDecorView(), "Sport+"));
        pin("0000");
        // A wrong PIN leaves the PIN dialog open for another try.
        assertTrue(dialog("Enter the parental PIN to pay").isShowing());
        pin("1111");
        press("Turn auto-renewal off? The subscription stays active until");
        press("Auto-renewal is off.");
        assertFalse(purchase(32).subscription.renew);

        // the list is reloaded from the server
        waitFor(() -> "can_enable_renew".equals(((Purchase) Billing.getInstance().getActivePurchases()[1]).getAction()));
        click(find(activity.getWindow().getDecorView(), "Sport+"));
        pin("1111");
        press("Turn auto-renewal back on?");
        press("Auto-renewal is on. The next payment is on");
        assertTrue(purchase(32).subscription.renew);
    }

    @Test
    public void aCancelledPinRunsNothing() throws Exception {
        PacketsActivity activity = purchases();
        click(find(activity.getWindow().getDecorView(), "Sport+"));
        Dialog dialog = dialog("Enter the parental PIN to pay");
        click(dialog.findViewById(R.id.dialog_cancel));
        waitFor(() -> true);
        // Still the latest dialog, so nothing new opened after the cancel.
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertFalse(dialog.isShowing());
        // The server record is untouched.
        assertTrue(purchase(32).subscription.renew);
    }

    @Test
    public void changesThePeriod() throws Exception {
        PacketsActivity activity = purchases();
        click(find(activity.getWindow().getDecorView(), "Kino+"));
        pin("1111");
        // Kino+ is sold by several periods, so getAction() gives can_change_period, and the PIN is
        // followed by the period list.
        Dialog periods = dialog("3 months, 799");
        ListView list = list(periods);
        assertEquals(6, list.getCount());
        // The current period, at position 1, is checked when the list opens.
        assertEquals(1, list.getCheckedItemPosition());

        // the current period again sends nothing
        list.performItemClick(null, 1, 1);
        // Clicking the period that is already checked must send no request and open no dialog.
        waitFor(() -> true);
        assertSame(periods, ShadowDialog.getLatestDialog());

        click(find(activity.getWindow().getDecorView(), "Kino+"));
        pin("1111");
        Dialog again = dialog("3 months, 799");
        list(again).performItemClick(null, 2, 2);
        // Position 2 picks another period, and the server answers with the new renewal terms.
        assertNotNull(dialog("Kino+ now renews every 3 months for 799"));
        // The server's record must now point to purchase type 3.
        assertEquals(3, purchase(31).userPurchase.purchaseType().id());
    }
}
