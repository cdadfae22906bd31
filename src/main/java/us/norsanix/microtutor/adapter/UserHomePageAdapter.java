/*
 * Supplies a pager with three fixed home-screen pages: answered history, pending questions and
 * settings. Each fragment is created once in the constructor, and the same instance is returned
 * for its position every time. Page titles come from the fragments, which are created with
 * "Answered", "Pending" and "Settings". refresh reloads only the history and pending pages.
 */
package us.norsanix.microtutor.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.Log;

import us.norsanix.microtutor.fragment.UserHistoryFragment;
import us.norsanix.microtutor.fragment.UserPendingFragment;
import us.norsanix.microtutor.fragment.UserSettingsFragment;
import us.norsanix.microtutor.util.ClientController;

public class UserHomePageAdapter extends FragmentPagerAdapter {

    private final UserHistoryFragment userHistoryFragment;
    private final UserPendingFragment userPendingFragment;
    private final UserSettingsFragment userSettingsFragment;
    private final ClientController clientController = ClientController.getInstance();
    private final Context context;
    /**
     * Must match the positions 0 to 2 handled in getItem and getPageTitle; any other position
     * yields null.
     */
    private int pageCount = 3;

    public UserHomePageAdapter(Context context, FragmentManager mgr) {
        super(mgr);
        this.context = context;
        userHistoryFragment = UserHistoryFragment.newInstance("Answered");
        userPendingFragment = UserPendingFragment.newInstance("Pending");
        userSettingsFragment = UserSettingsFragment.newInstance("Settings");
    }

    @Override
    public Fragment getItem(int position) {
        if (position == 0) {
            return userHistoryFragment;
        } else if (position == 1) {
            return userPendingFragment;
        } else if (position == 2) {
            return userSettingsFragment;
        }
        return null;
    }

    @Override
    public int getCount() {
        return pageCount;
    }

    @Override
    public String getPageTitle(int position) {

        if (position == 0) {
            return userHistoryFragment.getTitle();
        } else if (position == 1) {
            return userPendingFragment.getTitle();
        } else if (position == 2) {
            return userSettingsFragment.getTitle();
        }
        return null;
    }

    public void refresh() {
        Log.e(this.getClass().getSimpleName(), "refresh()");
        // The settings page has no refresh, so only the two question lists reload.
        userHistoryFragment.refresh();
        userPendingFragment.refresh();
    }

}
