/*
 * Builds a single-row leanback list whose cards show packets, subscriptions and v3 purchases. The
 * constructor wraps the shared DataAdapter in one ListRow, and setData() replaces the adapter's
 * contents. CardPresenter binds each item to a TextView card and keeps the item as the view's tag,
 * so the focus listener can report its id to the parent Base24hFragment. Card text depends on the
 * static PayProduct.isOpen, so after that flag changes, notifyChangedData() rebinds every card.
 */
package ag.a24h.widgets;

import ag.a24h.R;
import ag.a24h.api.billing.Packet;
import ag.a24h.api.billing.PayProduct;
import ag.a24h.api.models.Subscription;
import ag.a24h.api.models.system.WidthEmpty;
import ag.a24h.api.v3.Purchase;
import ag.a24h.common.Base24hFragment;
import ag.a24h.tools.Constants;
import ag.common.data.DataObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.TimeFunc;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.leanback.app.RowsSupportFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.BaseOnItemViewClickedListener;
import androidx.leanback.widget.FocusHighlight;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.Presenter;

import java.util.Arrays;

/**
 * One horizontal row of cards: packets, subscriptions, v3 purchases and the spacer after them.
 */
public class HorizontalGrid extends RowsSupportFragment {
    private final DataAdapter dataAdapter = new DataAdapter(this);

    public HorizontalGrid() {
        // No zoom on focus and no dimming of the other cards; the header, shadow and select effect
        // are turned off below, so the row draws only the cards.
        ListRowPresenter presenter = new ListRowPresenter(FocusHighlight.ZOOM_FACTOR_NONE, false);
        presenter.setHeaderPresenter(null);
        presenter.setShadowEnabled(false);
        presenter.setSelectEffectEnabled(false);
        ArrayObjectAdapter rows = new ArrayObjectAdapter(presenter);
        rows.add(new ListRow(dataAdapter));
        // The outer adapter holds exactly one row, so getRowViewHolder(0) reaches the cards.
        setAdapter(rows);
    }

    public DataAdapter getDataAdapter() {
        return dataAdapter;
    }

    public void setOnItemViewClickedListenerCustom(BaseOnItemViewClickedListener listener) {
        setOnItemViewClickedListener(listener);
    }

    /**
     * The row's items; a subscription's stable id is its packet's id.
     */
    public static class DataAdapter extends ArrayObjectAdapter {
        DataAdapter(HorizontalGrid grid) {
            super(new CardPresenter(grid));
            // Stable ids let the grid keep its views and selection when the same items are bound
            // again; they come from getId(int) below.
            setHasStableIds(true);
        }

        public void setData(DataObject[] data) {
            // Clears first, so the old items are dropped even when the new array is empty.
            clear();
            addAll(0, Arrays.asList(data));
        }

        @Override
        public long getId(int position) {
            Object item = get(position);
            // A subscription reports its packet's id, so a packet and the subscription to it share
            // one id; a subscription with id 2 on packet 3 gets 3.
            if (item instanceof Subscription)
                return ((Subscription) item).packet.getId();
            return ((DataObject) item).getId();
        }

        /**
         * The position of the item with this id, -1 when there is none.
         */
        public int getPosition(long id) {
            // Compares each item's own getId(), not the stable id from getId(int), so a
            // subscription is matched by its own id, and every item must be a DataObject.
            for (int i = 0; i < size(); i++)
                if (((DataObject) get(i)).getId() == id)
                    return i;
            return -1;
        }

        public void notifyChangedData() {
            // Rebinds every card in place, for example after PayProduct.isOpen changes what the
            // cards show.
            notifyArrayItemRangeChanged(0, size());
        }
    }

    /**
     * A card: the item's name and, while the list is open, its price or state. A focused card
     * sends "select_packet" with its item's id to the screen that holds the grid.
     */
    static class CardPresenter extends Presenter {
        private final HorizontalGrid grid;

        CardPresenter(HorizontalGrid grid) {
            this.grid = grid;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent) {
            View card = LayoutInflater.from(parent.getContext()).inflate(R.layout.card, parent, false);
            card.setOnFocusChangeListener((v, hasFocus) -> {
                // The tag was set in onBindViewHolder, so it is the item shown now. The event goes
                // out only when the grid sits inside a Base24hFragment, and it goes through
                // action(), so it arrives after the focus change is done.
                if (hasFocus && grid.getParentFragment() instanceof Base24hFragment)
                    ((Base24hFragment) grid.getParentFragment()).action("select_packet", ((DataObject) v.getTag()).getId());
            });
            return new ViewHolder(card);
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, Object item) {
            TextView card = (TextView) viewHolder.view;
            // Kept on the view, because the focus listener has no other way to reach the item.
            card.setTag(item);
            Context context = card.getContext();
            boolean spacer = item instanceof WidthEmpty;
            // The spacer can't take focus, so D-pad moves stop at the last real card; it is
            // invisible but still takes up its width.
            card.setFocusable(!spacer);
            card.setVisibility(spacer ? View.INVISIBLE : View.VISIBLE);
            // Widths are given for a 1920-pixel screen: a normal card is 400, which becomes 266 on
            // a 1280-pixel screen after integer division, and a spacer uses its own width.
            card.getLayoutParams().width = GlobalVar.scaleVal(spacer ? ((WidthEmpty) item).width : 400);
            String name = "", details = "";
            if (item instanceof Subscription) {
                Subscription subscription = (Subscription) item;
                name = subscription.packet.name;
                // Paused wins over renew: a paused subscription shows card_paused whatever its
                // renew flag is.
                details = context.getString(subscription.isPaused ? R.string.card_paused : subscription.renew ? R.string.card_renew : R.string.card_no_renew);
            } else if (item instanceof Purchase) {
                Purchase purchase = (Purchase) item;
                name = purchase.name;
                // With no subscription or no end date the card shows the price, for example 799 as
                // 799.00; otherwise it shows the end date in TimeFunc's day format.
                details = purchase.getSubscription() == null || purchase.getSubscription().endAt == null
                        ? Constants.amount(purchase.price)
                        : context.getString(R.string.card_until, TimeFunc.dayFormatHuman2().format(purchase.getSubscription().endAt));
            } else if (item instanceof Packet) {
                name = ((Packet) item).name;
                details = Constants.amount(((Packet) item).price);
            }
            // While the list is closed, only the name shows; items of any other type get an empty
            // name.
            card.setText(PayProduct.isOpen ? name + "\n" + details : name);
        }

        @Override
        public void onUnbindViewHolder(ViewHolder viewHolder) {
        }
    }
}
