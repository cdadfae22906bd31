/*
 * Shows the signed-in user's home as tabs: a page adapter drives a view pager, and the tab layout
 * mirrors the pager with fixed tabs. On each resume it asks the server for the user's customer id
 * if the stored credentials have none, and on each pause it writes the auth token to file. The
 * options menu refreshes the pages, opens content submission (hidden in tutor mode) or logs out,
 * which clears the shared controller state and returns to login.
 */
package us.norsanix.microtutor;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import org.json.JSONException;
import org.json.JSONObject;

import us.norsanix.microtutor.adapter.UserHomePageAdapter;
import us.norsanix.microtutor.client.ControllerClient;
import us.norsanix.microtutor.ex.HttpException;
import us.norsanix.microtutor.util.ClientController;
import us.norsanix.microtutor.util.Credentials;

public class UserHomeActivity extends AppCompatActivity {


    private TabLayout userHomeTabLayout;
    private ViewPager userHomeViewPager;
    private UserHomePageAdapter userHomePageAdapter;


    private final ClientController clientController = ClientController.getInstance();
    /**
     * Read once from the shared controller when the activity is built. The customer-id check and
     * the token save use this reference, while logout reads the credentials from the controller
     * again.
     */
    private Credentials credentials = clientController.getCredentials();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_home);

        userHomeViewPager = findViewById(R.id.userHomeViewPager);
        userHomeTabLayout = findViewById(R.id.userHomeTabLayout);

        userHomePageAdapter = new UserHomePageAdapter(this, getSupportFragmentManager());
        userHomeViewPager.setAdapter(userHomePageAdapter);
        userHomeTabLayout.setupWithViewPager(userHomeViewPager);

        // Fixed mode gives each tab an equal share of the width instead of letting the tabs
        // scroll.
        userHomeTabLayout.setTabMode(TabLayout.MODE_FIXED);
    }

    @Override
    protected void onResume() {
        Log.e(this.getClass().getSimpleName(), "onResume");
        super.onResume();

        // Runs on every resume, not just after creation, so coming back from another screen
        // repeats the check.
        checkForCustomerId();

    }

    @Override
    protected void onPause() {
        Log.e(this.getClass().getSimpleName(), "onPause");
        super.onPause();

        // Saves the token each time the screen leaves the foreground, and skips the save when no
        // credentials object was obtained.
        if (credentials != null) credentials.writeAuthTokenToFile();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);
        // The menu is handed to the shared controller, which is given a reference to it.
        clientController.setAppMenu(menu);

        MenuItem submitQuestionItem = menu.findItem(R.id.menu_add);
        // The add item is shown only outside tutor mode. The mode is read when the menu is built.
        submitQuestionItem.setVisible(!clientController.isTutorMode());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_refresh:
                menuRefreshClicked();
                return true;
            case R.id.menu_add:
                menuAddClicked();
                return true;
            // After logout runs, the item also goes to the superclass handler, and that handler's
            // return value is what this method returns.
            case R.id.menu_logout:
                menuLogoutClicked();
                // falls through
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.e(this.getClass().getSimpleName(), "onActivityResult " + requestCode + " " + resultCode);
        // Hands the result on to the fragment that asked for it, such as the settings tab.
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void menuRefreshClicked() {
        this.userHomePageAdapter.refresh();
    }

    public void menuAddClicked() {
        startActivity(new Intent(this, SubmitContentActivity.class));
    }

    public void menuLogoutClicked() {

        // Credentials are closed before the tutor flag and shared state are cleared and login is
        // shown. This screen is finished, so back on the login screen does not return to it.
        clientController.getCredentials().close();

        // Tutor mode is reset, so the next menu built after logging in again starts with the add
        // item visible.
        clientController.setIsTutorMode(false);
        clientController.clearState();
        startActivity(new Intent(this, UserLoginActivity.class));
        finish();
    }

    private void checkForCustomerId() {
        // Nothing is sent while an id is stored. A null id starts a new lookup on every resume
        // until one is stored.
        if (credentials.getStripeCustomerId() == null) {
            UserIsCustomerTask userIsCustomerTask = new UserIsCustomerTask();
            userIsCustomerTask.execute();
        }
    }

    /**
     * Asks the server through userIsCustomer and reads the id from the JSON reply under the key
     * named by CustomerProperties.stripeCustomerId. HTTP and JSON errors are logged and leave the
     * result null.
     */
    public class UserIsCustomerTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            Log.e(this.getClass().getSimpleName(), "doInBackground");
            String stripeCustomerId = null;

            try {
                final ControllerClient controllerClient =	new ControllerClient();
                JSONObject result = new JSONObject(
                                controllerClient.makeRequest(ClientController.ControllerMethods.userIsCustomer)
                );
                // On Android, getString turns a JSON null into the text "null", which
                // onPostExecute treats the same as no id.
                stripeCustomerId = result.getString(ClientController.CustomerProperties.stripeCustomerId.name());

            }
            catch (HttpException e) {
                Log.e(this.getClass().getSimpleName(), e.getLocalizedMessage());
                switch (e.getCode()) {
                    default:
                        break;
                }
            }
            catch (JSONException je) {
                Log.e(this.getClass().getSimpleName(), je.getLocalizedMessage() + " " + je.getStackTrace());
            }

            return stripeCustomerId;
        }

        @Override
        protected void onPostExecute(String stripeCustomerId) {

            Log.e(this.getClass().getSimpleName(), "onPostExecute ");

            // Both null and the literal text "null" clear the stored id, so the next resume asks
            // again. Any other text is stored, and lookups then stop.
            if (stripeCustomerId == null || stripeCustomerId.equals("null")) {
                credentials.setStripeCustomerId(null);
            }
            else {
                Log.e(this.getClass().getSimpleName(), "result: " + stripeCustomerId);
                credentials.setStripeCustomerId(stripeCustomerId);
            }

        }
    }

}
