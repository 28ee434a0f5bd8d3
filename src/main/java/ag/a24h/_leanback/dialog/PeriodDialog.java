/*
 * A single-choice list dialog. setPurchasesTypes fills it with the periods followed by the fixed
 * action entries, and setSelectId checks one period. A click records the chosen entry, counts it
 * under keyPage and dismisses. After the dialog closes, the caller reads getCancel and
 * getPurchasePeriod.
 */
package ag.a24h._leanback.dialog;

import ag.a24h.R;
import ag.common.models.JObject;
import ag.counters.Metrics;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lists the periods of a purchase, the current one checked, then the entries that follow up on it:
 * ids 0 unsubscribe, 1 enable and 2 disable auto-renewal. Dismissed by a choice, or cancelled.
 */
public class PeriodDialog extends BaseDialog {
    private final List<JObject> items = new ArrayList<>();
    private final ListView list;
    private String keyPage = "period";
    /**
     * Number of period entries at the front of items; the action entries start at this index.
     */
    private int periods;
    /**
     * Stays null when the dialog is cancelled instead of clicked, which is what getCancel reports.
     */
    private JObject chosen;

    public PeriodDialog(Context context) {
        super(context);
        setTitle(R.string.period_title);
        list = new ListView(context);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setOnItemClickListener((parent, view, position, id) -> {
            // List positions map one to one onto items, because the adapter's names are built from
            // items in the same order.
            chosen = items.get(position);
            Metrics.event(keyPage, chosen.getId());
            dismiss();
        });
        setContentView(list);
    }

    public void setKeyPage(String keyPage) {
        this.keyPage = keyPage;
    }

    public void setPurchasesTypes(JObject[] periods) {
        items.clear();
        items.addAll(Arrays.asList(periods));
        // For example, 3 periods and the three actions give six rows: positions 0 to 2 are
        // periods, and 3 to 5 are the actions with ids 0 to 2.
        this.periods = periods.length;
        String[] actions = getContext().getResources().getStringArray(R.array.period_actions);
        for (int i = 0; i < actions.length; i++)
            items.add(new JObject(i, actions[i]));
        List<String> names = new ArrayList<>();
        for (JObject item : items)
            names.add(item.name);
        list.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_single_choice, names));
    }

    /**
     * Checks the period with this id.
     */
    public void setSelectId(long id) {
        // Only the first periods rows are searched, so an action's id never checks a row. Needs
        // setPurchasesTypes first; if several periods share the id, all are checked and the last
        // one is selected.
        for (int i = 0; i < periods; i++)
            if (items.get(i).getId() == id) {
                list.setItemChecked(i, true);
                list.setSelection(i);
            }
    }

    public boolean getCancel() {
        return chosen == null;
    }

    public JObject getPurchasePeriod() {
        return chosen;
    }
}
