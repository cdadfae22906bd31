/*
 * Base list adapter for the home screen's question lists. Subclasses point the protected history
 * list at their data and supply getView and refresh, while this class answers count and item
 * lookups from that list. It also shares one inflater, date formatter and controller instance with
 * its subclasses, and treats a null history as an empty list.
 */
package us.norsanix.microtutor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.text.SimpleDateFormat;
import java.util.List;

import us.norsanix.microtutor.model.Question;
import us.norsanix.microtutor.util.ClientController;

public abstract class AbstractUserHomeAdapter extends BaseAdapter {

    protected final ClientController clientController = ClientController.getInstance();
    protected List<Question> history;
    /**
     * Renders ask and answer times as day-month-year with 24-hour time, for example 05-03-2020
     * 14:07:09.
     */
    protected final SimpleDateFormat dateFormatter = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");

    private final Context context = ClientController.getAppContext();
    private LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    public AbstractUserHomeAdapter() {

    }

    @Override
    public int getCount() {
        return history == null ? 0 : history.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns null when the list is null or empty; otherwise the position must lie inside the
        // list.
        return (history != null && history.size() != 0) ? history.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    abstract public View getView(int position, View convertView, ViewGroup parent);

    abstract public void refresh();

    public LayoutInflater getLayoutInflater() {
        return layoutInflater;
    }

    public List<Question> getHistory() {
        return history;
    }

    public void setHistory(List<Question> questionList) {
        this.history = questionList;
    }
}
