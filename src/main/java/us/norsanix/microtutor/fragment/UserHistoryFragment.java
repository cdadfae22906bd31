/*
 * Shows a ListView backed by the history adapter that ClientController hands out, and asks that
 * adapter to refresh each time the fragment resumes. The title is set only through newInstance and
 * read back with getTitle.
 */
package us.norsanix.microtutor.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import us.norsanix.microtutor.R;
import us.norsanix.microtutor.adapter.UserHomeHistoryAdapter;
import us.norsanix.microtutor.util.ClientController;

/**
 * The Answered tab: lists the answered questions of the current mode.
 */
public class UserHistoryFragment extends Fragment {

    private String title;
    private ListView userHistoryListView;
    private UserHomeHistoryAdapter userHomeHistoryAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_user_history,
                container, false);

        userHistoryListView = rootView.findViewById(R.id.userHistoryListView);
        // The adapter is taken from ClientController rather than created here, so refresh() acts
        // on whatever instance that call returned.
        userHomeHistoryAdapter = ClientController.getUserHomeHistoryAdapter();
        userHistoryListView.setAdapter(userHomeHistoryAdapter);

        return rootView;
    }

    @Override
    public void onResume() {
        Log.e(getClass().getSimpleName(), "onResume");

        super.onResume();

        // Refreshing after super.onResume() updates the list on every resume, not only when the
        // view is first created.
        refresh();
    }

    public static UserHistoryFragment newInstance(String title) {
        UserHistoryFragment result = new UserHistoryFragment();

        result.title = title;

        return result;
    }

    public String getTitle() {
        return title;
    }

    public void refresh() {
        Log.e(getClass().getSimpleName(), "refresh");

        // Does nothing before onCreateView has set the adapter.
        if (userHomeHistoryAdapter != null) {
            userHomeHistoryAdapter.refresh();
        }
    }
}
