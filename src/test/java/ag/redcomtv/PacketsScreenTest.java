/*
 * Drives the packets screen after signing in as demo. It covers buying a packet, turning renewal
 * off and on, restore, the numbering done by SettingsPacketsFragment.setData, D-pad movement up to
 * the spacer, and a failed balance load. Most tests read results both from the views, by card
 * text, and from the server's account state, so they pass only when the app and the server agree.
 */
package ag.redcomtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import ag.a24h._leanback.activities.PacketsActivity;
import ag.a24h._leanback.activities.fragments.settings.extend.SettingsPacketsFragment;
import ag.a24h.api.Api;
import ag.a24h.api.billing.Packet;
import ag.a24h.api.models.Subscription;
import ag.a24h.api.models.system.WidthEmpty;
import ag.common.data.DataObject;
import ag.a24h.widgets.HorizontalGrid;

import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.leanback.widget.ListRowPresenter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.ApiServer;

/**
 * The packets screen after sign-in, against the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PacketsScreenTest extends StandIn {

    private static HorizontalGrid grid(PacketsActivity activity) {
        // The grid is a child fragment of the fragment in packets_container, so it is looked up
        // through that fragment's child manager.
        return (HorizontalGrid) activity.getSupportFragmentManager().findFragmentById(R.id.packets_container)
                .getChildFragmentManager().findFragmentById(R.id.packetList);
    }

    private static String balance(PacketsActivity activity) {
        return ((TextView) activity.findViewById(R.id.balance_value)).getText().toString();
    }

    private ApiServer.Subscription subscription(int id) {
        // Throws when the demo account has no subscription with that id, which fails the test.
        return server.accounts.get("demo").subscriptions.stream().filter(s -> s.id == id).findFirst().get();
    }

    @Test
    public void showsThePacketsAndBuysOne() throws Exception {
        PacketsActivity activity = signIn("demo");
        // The first load must give three items and a balance of 300.00 before anything is clicked.
        waitFor(() -> grid(activity).getDataAdapter().size() == 3 && balance(activity).equals("Balance: 300.00"));
        click(activity.findViewById(R.id.menu_packets));
        // A price on the card shows that the list is open, since cards show details only while
        // PayProduct.isOpen is set.
        waitFor(() -> find(activity.getWindow().getDecorView(), "Cinema\n200.00") != null);

        click(find(activity.getWindow().getDecorView(), "Cinema"));
        assertNotNull(dialog("The payment went through"));
        // 300 minus the price of 200 leaves 100 on the account.
        assertEquals(100, server.accounts.get("demo").balance, 0);
        // The bought packet leaves the list once the list reloads.
        waitFor(() -> find(activity.getWindow().getDecorView(), "Cinema") == null);

        click(find(activity.getWindow().getDecorView(), "Sport"));
        // Sport costs 400, more than the 100 left, so the payment is refused, and the message
        // gives both amounts.
        assertNotNull(dialog("Not enough money: balance 100.00, price 400.00"));
    }

    @Test
    public void unsubscribesAndResubscribes() throws Exception {
        PacketsActivity activity = signIn("demo");
        click(activity.findViewById(R.id.menu_subscriptions));
        // The card's second line gives the renew state, so this waits for a subscription that
        // renews.
        waitFor(() -> find(activity.getWindow().getDecorView(), "Music\nRenews") != null);

        click(find(activity.getWindow().getDecorView(), "Music"));
        press("Unsubscribe account demo from the packet «Music» (120)?");
        assertNotNull(dialog("Subscription to Music stays active until"));
        // Subscription 103 is the one behind the Music card, and the server must have cleared its
        // renew flag.
        assertTrue(!subscription(103).renew);
        // The card text changes only after the list reloads, hence the wait.
        waitFor(() -> find(activity.getWindow().getDecorView(), "Music\nDoes not renew") != null);

        click(find(activity.getWindow().getDecorView(), "Kids"));
        press("Renew «Kids» again?");
        assertNotNull(dialog("The payment went through"));
        assertTrue(subscription(102).renew);

        // the base tariff may not be unsubscribed here: the dialog only explains
        click(find(activity.getWindow().getDecorView(), "Basic"));
        press("«Basic» is the base tariff");
        // Runs one more looper round, so any request the OK button sent would have landed before
        // the check.
        waitFor(() -> true);
        assertTrue(subscription(101).renew);
    }

    @Test
    public void restoreFindsNothing() throws Exception {
        PacketsActivity activity = signIn("demo");
        click(activity.findViewById(R.id.menu_restore));
        waitFor(() -> activity.findViewById(R.id.restore_subscription).isShown());
        // The restore view replaces the packet list instead of sitting beside it.
        assertEquals(View.GONE, activity.findViewById(R.id.packetList).getVisibility());
        click(activity.findViewById(R.id.restore_subscription));
        assertNotNull(dialog("Nothing to restore"));
    }

    @Test
    public void numbersAMixedListInOrder() throws Exception {
        PacketsActivity activity = signIn("demo");
        Packet first = Api.gson.fromJson("{\"id\":1,\"name\":\"A\"}", Packet.class);
        Subscription second = Api.gson.fromJson("{\"id\":2,\"packet\":{\"id\":3,\"name\":\"B\"}}", Subscription.class);
        Packet third = Api.gson.fromJson("{\"id\":4,\"name\":\"C\"}", Packet.class);
        SettingsPacketsFragment fragment = (SettingsPacketsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.packets_container);
        // The trailing WidthEmpty only pads the row and has no index; the three items before it
        // are numbered in list order.
        fragment.setData(new DataObject[]{first, second, third, new WidthEmpty(-1, 2560)}, PacketsActivity.PACKETS, false);
        assertEquals(0, first.index);
        // For a subscription the index is set on its packet, which matches the grid's use of the
        // packet id as the stable id.
        assertEquals(1, second.packet.index);
        assertEquals(2, third.index);
    }

    @Test
    public void theRightKeyStopsBeforeTheSpacer() throws Exception {
        PacketsActivity activity = signIn("demo");
        click(activity.findViewById(R.id.menu_packets));
        waitFor(() -> find(activity.getWindow().getDecorView(), "Cinema\n") != null);
        // Three right presses, each followed by a looper round so the grid can move its selection.
        for (int i = 0; i < 3; i++) {
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
            waitFor(() -> true);
        }
        // The selection stops at position 1, because the spacer after the cards can't take focus
        // and further presses do nothing.
        assertEquals(1, ((ListRowPresenter.ViewHolder) grid(activity).getRowViewHolder(0)).getGridView().getSelectedPosition());
    }

    @Test
    public void aFailedBalanceLoadShowsADash() throws Exception {
        signIn("demo");
        // Dropping every server token makes the app's kept token unknown, so the next screen's
        // balance request fails.
        server.tokens.clear();
        PacketsActivity activity = open();
        // A dash takes the place of the amount when the balance can't be loaded.
        waitFor(() -> balance(activity).equals("Balance: -"));
    }
}
