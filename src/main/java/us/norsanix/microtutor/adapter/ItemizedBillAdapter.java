/*
 * Shows billable items in a list view. Callers append items with add and then call
 * callNotifyDatasetChanged so the list redraws. getView inflates a bill_item row, or reuses a
 * recycled one, and fills in the item's type, title, subject and price formatted as currency.
 */
package us.norsanix.microtutor.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import us.norsanix.microtutor.R;
import us.norsanix.microtutor.model.AbstractBillableItem;
import us.norsanix.microtutor.util.ClientController;

/**
 * This is the ListView adapter that is responsible for displaying a list of billable items.
 */
public class ItemizedBillAdapter extends BaseAdapter {

    private final ClientController clientController = ClientController.getInstance();
    private final Context appContext = ClientController.getAppContext();
    /**
     * Starts empty and only grows through add; nothing in this class removes items.
     */
    private List<AbstractBillableItem> billableItemsList = new ArrayList<>();
    private LayoutInflater layoutInflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    @Override
    public int getCount() {
        return billableItemsList.size();
    }

    @Override
    public Object getItem(int i) {
        return billableItemsList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        Log.e(this.getClass().getSimpleName(), "getView");
        View rendered;
        // A new row is inflated only when the list offers no recycled view to reuse.
        if (view == null) {
            rendered = layoutInflater.inflate(R.layout.bill_item, viewGroup, false);
        } else {
            rendered = view;
        }
        AbstractBillableItem item = billableItemsList.get(i);
        Log.e(this.getClass().getSimpleName(), "Item subject: " + item.getSubject());

        TextView typeView = rendered.findViewById(R.id.billItemType);
        // The item type is shown as its enum constant name.
        typeView.setText(item.getItemType().name());

        TextView titleView = rendered.findViewById(R.id.billItemQuestionTitle);
        titleView.setText(item.getTitle());

        TextView subjectView = rendered.findViewById(R.id.billItemQuestionSubject);
        subjectView.setText(item.getSubject());

        TextView priceView = rendered.findViewById(R.id.billItemQuestionPrice);
        priceView.setText(ClientController.convertToCurrencyFormat(item.getPrice()));
        return rendered;
    }

    /**
     * Does not notify the list, so callNotifyDatasetChanged must follow before the new item
     * appears.
     */
    public void add(AbstractBillableItem billableItem) {
        billableItemsList.add(billableItem);
    }

    public void callNotifyDatasetChanged() {
        this.notifyDataSetChanged();
    }

}
