/*
 * Runs the startup screen: it fades in the app name, then sends the user to login or home.
 * onCreate sets up the shared ClientController and starts a background download of a
 * subjects-and-prices JSON file from an S3 bucket. When the fade ends, run() calls init(), which
 * checks connectivity and either shows a connectivity dialog or goes on to check the stored
 * credentials. Missing or expired credentials go straight to login. A stored token is first
 * checked by CheckAuthTokenTask and then by UserIsCustomerTask before launchNextActivity chooses
 * home or login from isValidAuthToken.
 */
package us.norsanix.microtutor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import us.norsanix.microtutor.client.ControllerClient;
import us.norsanix.microtutor.dialog.NetworkConnectivityDialog;
import us.norsanix.microtutor.ex.HttpException;
import us.norsanix.microtutor.util.ClientController;
import us.norsanix.microtutor.util.ClientController.ControllerMethods;
import us.norsanix.microtutor.util.ClientController.CustomerProperties;
import us.norsanix.microtutor.util.ClientController.SubjectFileFields;
import us.norsanix.microtutor.util.Credentials;
import us.norsanix.microtutor.util.NetworkUtil;

/**
 * Implements Runnable so the activity itself can be the end action of the name fade, and
 * OnClickListener so it can receive the connectivity dialog's button presses.
 */
public class SplashActivity extends AppCompatActivity
        implements Runnable, DialogInterface.OnClickListener {

    private ImageView splashImageView;

    private NetworkUtil networkUtil;
    private ClientController clientController;
    private Credentials credentials;
    private TextView splashNameTextView;

    /**
     * Set true only by the dialog's positive button. onResume reads it to resume the flow, and
     * checkNetworkConnectivity reads it to decide whether to toast.
     */
    private boolean openedNetworkSettings = false;
    /**
     * Written only in CheckAuthTokenTask.onPostExecute, before any launchNextActivity call that
     * reads it, so the default false never decides the target.
     */
    private boolean isValidAuthToken = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);

        splashImageView = findViewById(R.id.splash_img);
        splashNameTextView = findViewById(R.id.splash_name_textview);

        // withEndAction(this) calls run() on the UI thread once the 1500 ms fade finishes, so
        // connectivity and credential checks wait for the animation.
        splashNameTextView.animate()
                .alpha(1.0f)
                .setDuration(1500)
                .withEndAction(this);

        // ClientController is ready before the fade ends, because init() and checkForCredentials()
        // use the clientController and credentials fields assigned here. credentials may still be
        // null, which checkForCredentials handles.
        ClientController.setAppContext(getApplicationContext());
        ClientController.build();
        clientController = ClientController.getInstance();
        credentials = clientController.getCredentials();

        // The subject download runs alongside the fade and the login checks. Its results reach
        // clientController whenever the transfer completes, with no tie to which activity is
        // launched.
        new GetSubjectJsonTask().execute();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // openedNetworkSettings becomes true only after the dialog's positive button, so the first
        // resume does nothing and init() drives startup. The flag is cleared below, so only the
        // return from the settings screen runs checkForCredentials().
        if (openedNetworkSettings && checkNetworkConnectivity()) {

            Toast.makeText(
                this,
                "Network connection turned on.",
                Toast.LENGTH_SHORT
            ).show();

            checkForCredentials();

        } else if (openedNetworkSettings) {

            Toast.makeText(
                this,
                "Sorry, app will have limited functionality without network connectivity.",
                Toast.LENGTH_LONG
            ).show();

            checkForCredentials();
        }
        openedNetworkSettings = false;
    }

    @Override
    public void run() {
        init();
    }

    private void init() {
        // networkUtil is first assigned here. onResume calls checkNetworkConnectivity only after
        // openedNetworkSettings is true, which needs the dialog shown below, so the field is
        // always set by then.
        networkUtil = NetworkUtil.getInstance();
        networkUtil.setContext(getApplicationContext());

        if (!checkNetworkConnectivity()) {
            NetworkConnectivityDialog networkConnectivityDialog =
                    new NetworkConnectivityDialog();
            networkConnectivityDialog.setOnClickListener(this);

            networkConnectivityDialog.show(
                    getSupportFragmentManager(), "network cxn"
            );
        } else {
            checkForCredentials();
        }
    }

    private Bitmap getBitmapFromAsset(String strName) throws IOException
    {
        AssetManager assetManager = getAssets();
        InputStream istr = assetManager.open(strName);
        Bitmap bitmap = BitmapFactory.decodeStream(istr);
        return bitmap;
    }

    /**
     * Returns false when there is no connection. The no-connection toast is skipped after the
     * settings screen was opened, because onResume shows its own message in that case.
     */
    private boolean checkNetworkConnectivity() {
        boolean connected = true;

        if (!networkUtil.hasNetworkConnectivity()) {
            connected = false;

            if (!openedNetworkSettings) {
                networkUtil.toastUserNoConnection();
            }
        }

        return connected;
    }

    /**
     * Three outcomes: null or uninitialised credentials open login, an expired token opens login,
     * and an unexpired token is sent to CheckAuthTokenTask. Only the last outcome needs the
     * network.
     */
    private void checkForCredentials() {
        if (credentials != null && credentials.isInit()) {
            if (credentials.isAuthTokenExpired()) {

                Intent userLoginActivity = new Intent(
                        SplashActivity.this,
                        UserLoginActivity.class
                );

                startActivity(userLoginActivity);

            } else {
                new CheckAuthTokenTask().execute(credentials.getAuthToken());
            }
        } else {

            Intent userLoginActivity = new Intent(
                    SplashActivity.this,
                    UserLoginActivity.class
            );

            startActivity(userLoginActivity);
        }
    }

    /**
     * Uses the application context from ClientController rather than the activity. The splash
     * activity is not finished here.
     */
    private void launchNextActivity() {
        Context context = clientController.getAppContext();
        Class<?> launchToClass =
                isValidAuthToken ?
                        UserHomeActivity.class : UserLoginActivity.class;

        Intent intent = new Intent(context, launchToClass);

        startActivity(intent);
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        // Positive sets the flag before opening wireless settings, so the onResume that follows
        // the return sees it. Negative continues without network. Any other button does nothing.
        if (which == AlertDialog.BUTTON_POSITIVE) {

            openedNetworkSettings = true;
            startActivity(
                    new Intent(Settings.ACTION_WIRELESS_SETTINGS)
            );

        } else if (which == AlertDialog.BUTTON_NEGATIVE) {

            /* User doesn't want to enable network connectivity,
             * so we'll check for existing crendentials
             * in hopes that we don't need network connectivity. */
            checkForCredentials();
        }
    }

    /**
     * doInBackground only starts the transfer and returns at once. The parsing happens later in
     * the listener callbacks.
     */
    public final class GetSubjectJsonTask extends AsyncTask<Void, Void, Void> {
        private static final String JSON_FILE_KEY = "aws_s3_subjects.json";
        private static final String BUCKET_NAME = "microtutorsubjectbucket";
        /**
         * Resolved against the activity's cache directory when the task is constructed. It is both
         * the download target and the file parsed afterwards.
         */
        private final File JSON_FILE = new File(getCacheDir(), JSON_FILE_KEY);

        @Override
        protected Void doInBackground(Void... voids) {
            TransferObserver observer = clientController.getS3TransferUtility()
                    .download(BUCKET_NAME, JSON_FILE_KEY, JSON_FILE);

            observer.setTransferListener(new TransferListener() {
                @Override
                public void onStateChanged(int id, TransferState state) {
                    if (state == TransferState.COMPLETED) {
                        Log.e("S3 TRANSFER", "Subject file retrieved.");

                        Scanner scanner = null;
                        try {
                            scanner = new Scanner(JSON_FILE);

                            // Only the file's first line is parsed, as one object. Its keys are
                            // grade levels; each holds a subjects array of objects with name and
                            // price, keyed by the SubjectFileFields constant names. For example,
                            // {"K":{"subjects":[{"name":"Math","price":9.5}]}} leads to
                            // addSubjectWithPrice("Math", 9.5).
                            JSONObject gradeLevels = new JSONObject(scanner.nextLine());

                            Iterator<String> gradeLevelsIterator = gradeLevels.keys();

                            while (gradeLevelsIterator.hasNext()) {
                                String gradeLevelString = gradeLevelsIterator.next();

                                JSONObject gradeLevelAndPrice = (JSONObject) gradeLevels
                                        .get(gradeLevelString);

                                JSONArray subjects = gradeLevelAndPrice
                                        .getJSONArray(SubjectFileFields.subjects.name());

                                // Subjects from every grade level go into the same controller, one
                                // call per array entry in file order.
                                for (int i = 0; i < subjects.length(); i++) {
                                    JSONObject subjectWithPrice = subjects.getJSONObject(i);

                                    String subjectString = subjectWithPrice
                                            .getString(SubjectFileFields.name.name());

                                    double price = subjectWithPrice
                                            .getDouble(SubjectFileFields.price.name());

                                    clientController.addSubjectWithPrice(subjectString, price);
                                }
                            }

                        } catch (FileNotFoundException e) {
                            Log.e("FNF", e.getMessage());
                        } catch (JSONException je) {
                            Log.e("JSONEX", je.getMessage());
                        } finally {
                            // The scanner is null if its constructor threw, and close() skips
                            // null.
                            close(scanner);
                        }

                    } else if (state == TransferState.FAILED) {
                        // Failure and waiting states are only logged, and no retry is started
                        // here. Other states such as in-progress are ignored.
                        Log.e("S3 TRANSFER", "Failed to retrieve subjects.");
                    } else if (state == TransferState.WAITING_FOR_NETWORK) {
                        Log.e("S3 TRANSFER", "WAITING FOR NETWORK");
                    }
                }

                @Override
                public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {}
                @Override
                public void onError(int id, Exception ex) {}

                private void close(Closeable closeable) {
                    if (closeable != null) {
                        try {
                            closeable.close();
                        } catch (IOException ex) {
                            Log.e("CLOSE CANT", ex.getMessage());
                        }
                    }
                }
            });

            return null;
        }
    }

    /**
     * Asks the controller whether the user is a customer. The result is the customer id string, or
     * null when the request or JSON parsing fails.
     */
    public class UserIsCustomerTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... unused) {
            Log.e (getClass().getSimpleName(), "doInBackground");
            String result = null;
            try {
                ControllerClient controllerClient = new ControllerClient();
                JSONObject jsonObject = new JSONObject(
                        controllerClient.makeRequest(ControllerMethods.userIsCustomer)
                );
                result = jsonObject.getString(CustomerProperties.stripeCustomerId.name());

            } catch (HttpException httpex) {
                Log.e(getClass().getSimpleName(), httpex.getLocalizedMessage());
                switch (httpex.getCode()) {

                }
            } catch (JSONException je) {
                Log.e (getClass().getSimpleName(), je.getLocalizedMessage() + " " + je.getStackTrace());
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            Log.e (getClass().getSimpleName(), "onPostExecute ");

            // org.json returns the text "null" for a JSON null value, so both that and a failed
            // request clear the stored customer id. launchNextActivity runs in every case.
            if (result == null || result.equals("null")) {
                credentials.setStripeCustomerId(null);
            } else {
                Log.e (getClass().getSimpleName(), "result: " + result);
                credentials.setStripeCustomerId(result);
            }

            launchNextActivity();
        }
    }

    /**
     * Validates the stored auth token. The result feeds isValidAuthToken and decides whether the
     * customer lookup runs.
     */
    public class CheckAuthTokenTask extends AsyncTask<String, Void, Boolean> {
        @Override
        protected Boolean doInBackground(String... authTokenArray) {
            Log.e (getClass().getSimpleName(), "doInBackground");

            Boolean result = false;

            // The argument array is only checked for being non-empty; the request below is made
            // with the method name alone.
            if(authTokenArray != null && authTokenArray.length != 0) {
                try {
                    ControllerClient controllerClient = new ControllerClient();

                    // True only when the response body is "true" in any letter case. Any other
                    // body, such as "false" or "", counts as invalid, and so does an
                    // HttpException.
                    result = "true".equalsIgnoreCase(controllerClient
                            .makeRequest(ControllerMethods.validateAuthToken));

                } catch (HttpException httpex) {
                    result = false;
                }
            } else {
                Log.e (getClass().getSimpleName(), "No auth token given to CheckAuthTokenTask");
                result = false;
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            Log.e (getClass().getSimpleName(), "onPostExecute");

            // The flag is set before branching, so both launchNextActivity here and the one after
            // UserIsCustomerTask read the outcome.
            isValidAuthToken = result;

            if (result) {
                Log.e (getClass().getSimpleName(), "authToken valid");
                new UserIsCustomerTask().execute();
            } else {
                // An invalid token is cleared and its expiry set to 0. isValidAuthToken is false,
                // so launchNextActivity opens login.
                credentials.setAuthToken(null);
                credentials.setAuthTokenExpireTime(0L);
                launchNextActivity();
            }
        }
    }
}
