/*
 * Fragment that shows the pending list in a ListView whose adapter comes from ClientController,
 * and asks that adapter to refresh each time the fragment resumes. The title is set through
 * newInstance and read back with getTitle.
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
import us.norsanix.microtutor.adapter.UserHomePendingAdapter;
import us.norsanix.microtutor.util.ClientController;

public class UserPendingFragment extends Fragment {

    private String title;
    private ListView userPendingListView;
    private UserHomePendingAdapter userHomePendingAdapter;
    private final ClientController clientController = ClientController.getInstance();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_user_pending,
                container, false);

        userPendingListView = rootView.findViewById(R.id.userPendingListView);
        // The adapter is fetched from ClientController's static getter, not created here.
        userHomePendingAdapter = ClientController.getUserHomePendingAdapter();
        userPendingListView.setAdapter(userHomePendingAdapter);

        return rootView;
    }

    @Override
    public void onResume() {
        Log.e(getClass().getSimpleName(), "onResume");

        super.onResume();

        // On a normal first show, onCreateView runs before onResume, so the adapter is set and the
        // list reloads every time the user comes back.
        refresh();
    }

    public static UserPendingFragment newInstance(String title) {
        UserPendingFragment result = new UserPendingFragment();

        result.title = title;

        return result;
    }

    public String getTitle() {
        return title;
    }

    public void refresh() {
        Log.e(getClass().getSimpleName(), "refresh");

        // The adapter is null until onCreateView has run, so a refresh before the view exists does
        // nothing.
        if(userHomePendingAdapter != null) {
            Log.e(getClass().getSimpleName(), "called refresh on userHomePendingAdapter");
            userHomePendingAdapter.refresh();
        }
    }
}
