/*
 * Hosts one SettingsPacketsFragment and feeds it one page at a time. Focus or a click on a menu
 * entry calls show, which runs a payment load through GlobalDataLoader and then hands the fragment
 * the list that items builds for that page. The fragment reports back through onEvent. Payment
 * events go to Billing or Purchase with a Paid callback, whose result is passed to the fragment.
 * page holds the code last asked for and is read by the menu, the key handling and the events.
 */
package ag.a24h._leanback.activities;

import ag.a24h.R;
import ag.a24h._leanback.activities.fragments.settings.extend.SettingsPacketsFragment;
import ag.a24h.api.Api;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.billing.Billing;
import ag.a24h.api.billing.Packet;
import ag.a24h.api.billing.PayProduct;
import ag.a24h.api.billing.PurchaseOffer;
import ag.a24h.api.models.system.WidthEmpty;
import ag.a24h.api.v3.Purchase;
import ag.a24h.common.Base24hFragment;
import ag.common.data.DataObject;
import ag.common.tools.DataLoader;
import ag.common.tools.GlobalDataLoader;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The packets screen: a menu of the three pages (packets for sale, the user's subscriptions or v3
 * purchases, restore) beside the SettingsPacketsFragment that shows the chosen one. It pays for
 * what the fragment asks for.
 */
public class PacketsActivity extends FragmentActivity implements Base24hFragment.EventListener {
    private static final String TAG = "PacketsActivity";
    /**
     * Page codes; also the value given to the fragment with each list and with next_settings.
     */
    public static final int PACKETS = 200, SUBSCRIPTIONS = 201, RESTORE = 205;
    private SettingsPacketsFragment fragment;
    /**
     * Starts at 0, which matches no page code, so the first show is never treated as a reload.
     */
    private int page;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WinTools.setContext(this);
        setContentView(R.layout.activity_packets);
        fragment = new SettingsPacketsFragment();
        // commitNow attaches the fragment at once, so the show call just below can use it.
        getSupportFragmentManager().beginTransaction().replace(R.id.packets_container, fragment).commitNow();
        menu(R.id.menu_packets, PACKETS);
        menu(R.id.menu_subscriptions, SUBSCRIPTIONS);
        menu(R.id.menu_restore, RESTORE);
        show(PACKETS, false);
        // Requested after the first show, so the focus listener already sees page equal to PACKETS
        // and does not load a second time.
        findViewById(R.id.menu_packets).requestFocus();
    }

    /**
     * Focusing a menu entry shows its page; a click moves into it.
     */
    private void menu(int id, int value) {
        View item = findViewById(id);
        item.setOnFocusChangeListener((v, hasFocus) -> {
            // Focus only previews a page; focusing the entry of the page already shown does
            // nothing.
            if (hasFocus && value != page)
                show(value, false);
        });
        item.setOnClickListener(v -> {
            if (value != page)
                show(value, true);
            else
                fragment.call("next_settings", value, null);
        });
    }

    /**
     * Loads the page; a reload of the page shown keeps the list open as it is.
     */
    private void show(int value, boolean open) {
        // Computed before page is overwritten. For example, with page SUBSCRIPTIONS, the
        // update_subscription event calls show(SUBSCRIPTIONS), which gives reload true.
        boolean reload = value == page;
        page = value;
        GlobalDataLoader.getInstance().start(DataLoader.TaskType.payment, new DataLoader.Loader() {
            @Override
            public void onLoad() {
                // items(value) is read inside onLoad, after the load has finished, so it sees
                // whatever Billing holds at that moment.
                fragment.setData(items(value), value, reload && PayProduct.isOpen);
                if (open)
                    fragment.call("next_settings", value, null);
            }

            @Override
            public void onInfo(String message) {
                Log.i(TAG, message);
            }

            @Override
            public void onError(int code, Message message) {
                GlobalVar.GlobalVars().error(message, code);
            }
        });
    }

    private DataObject[] items(int value) {
        Billing billing = Billing.getInstance();
        // Restore has no entries of its own. The subscriptions page shows v3 purchases when the
        // user's provider sells them, and subscriptions otherwise. Any other code, PACKETS
        // included, shows packets.
        DataObject[] items = value == RESTORE ? new DataObject[0]
                : value != SUBSCRIPTIONS ? billing.getPackets()
                : Users.Provider.isHavePurchases() ? billing.getActivePurchases() : billing.getSubscriptions();
        ArrayList<DataObject> list = new ArrayList<>(Arrays.asList(items));
        // Appended to every list, so even the restore page gets one entry.
        list.add(new WidthEmpty(-1, 2560));
        return list.toArray(new DataObject[0]);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // While WinTools blocks keys, every key is swallowed, back included.
        if (WinTools.isBlockKeyEvents())
            return true;
        View list = fragment.getView();
        // The fragment gets the first claim on keys while focus is inside its view.
        if (list != null && list.hasFocus() && fragment.dispatchKeyEvent(event))
            return true;
        // Right from the menu moves into the list of the current page instead of the normal focus
        // search.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT
                && findViewById(R.id.menu).hasFocus()) {
            fragment.call("next_settings", page, null);
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onEvent(String name, long id, Intent intent) {
        switch (name) {
            case "return_top":
                // Sends focus back to the menu entry of the page now shown.
                findViewById(page == RESTORE ? R.id.menu_restore : page == SUBSCRIPTIONS ? R.id.menu_subscriptions : R.id.menu_packets).requestFocus();
                break;
            case "update_subscription":
                show(page, false);
                break;
            case "pay_packet":
                Packet packet = (Packet) intent.getSerializableExtra("obj");
                Billing.getInstance().pay(packet, new Paid<>(packet));
                break;
            case "pay_can_subscribe":
                Purchase purchase = (Purchase) intent.getSerializableExtra("obj");
                // There is no local object to report, so the fragment receives the server's
                // TransactionInfo.
                purchase.subscribe(new Paid<PurchaseOffer.TransactionInfo>(null));
                break;
            case "restore_click":
                // Restore likewise reports whatever object the server returns.
                Billing.getInstance().restore(new Paid<>(null));
                break;
        }
    }

    /**
     * Hands a payment's result to the fragment: payment_success with what was bought (or the
     * server's answer), or payment_error with the server's message; a success reloads the list.
     */
    private class Paid<T> implements Api.Loader<T> {
        private final DataObject bought;

        Paid(DataObject bought) {
            this.bought = bought;
        }

        @Override
        public void onLoad(T event) {
            // The packet bought wins over the server's answer, so a packet purchase reports the
            // Packet, not the Subscription the server returned.
            DataObject result = bought != null ? bought : (DataObject) event;
            // With neither available, the id is 0 and the object is null.
            fragment.call("payment_success", result == null ? 0 : result.getId(), result);
            fragment.action("update_subscription", 0);
        }

        @Override
        public void onError(int code, Message message) {
            // The code is 0 when the request failed before any server reply, as Api builds it.
            fragment.call("payment_error", code, message);
        }
    }
}
