/*
 * Runs the sign-up screen: it loads the terms text from assets when the screen is created,
 * requires agreement through a separate activity on first submit, then validates the form, asks
 * the server whether the username or email is taken, and only then sends the registration request.
 * CheckUserHandleEmailTask and RegisterUserTask run one after the other and share the credentials
 * field and the isMakingAsyncCall flag with the activity. A successful registration stores the
 * returned token in the ClientController singleton and moves to the login screen. The other inner
 * classes hold S3 subject download and subject grouping logic that the shown flow does not reach.
 */
package us.norsanix.microtutor;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONArray;

import us.norsanix.microtutor.client.ControllerClient;
import us.norsanix.microtutor.dialog.ExplainTutorDialog;
import us.norsanix.microtutor.ex.HttpException;
import us.norsanix.microtutor.util.ClientController;
import us.norsanix.microtutor.util.Credentials;
import us.norsanix.microtutor.util.NetworkUtil;

public class UserRegister extends AppCompatActivity {
    /**
     * Server-side conflict messages, chosen in CheckUserHandleEmailTask.onPostExecute from the
     * username and email flags it returns; BAD_RESULT also covers a failed request.
     */
    private static final String BAD_USERNAME = "Username taken! Please choose a different username.";
    private static final String BAD_EMAIL = "Email is already in use! Please choose a different email.";
    private static final String BAD_BOTH = "Username and email are already taken! Please try again.";
    private static final String BAD_RESULT = "Sorry, there was an error registering you. Please try again soon.";

    /**
     * Asset name read by LoadTermsOfServiceTask; TOS_TEXT_TAG is the Intent extra key under which
     * that text reaches TermsOfServiceDialogActivity.
     */
    private static final String TERMS_FILE_NAME = "terms.txt";
    public static final String TOS_TEXT_TAG = "terms";

    /**
     * Request code matched in onActivityResult; any other code is handled as a refusal of the
     * terms.
     */
    public static final int TOS_AGREE_REQUEST = 1;

    // GUI Stuff
    private TextView registerUserWarning;
    private ImageButton registerSubmitImageButton;
    private EditText registerFirstNameEditText, registerLastNameEditText,
            registerUsernameEditText, registerEmailEditText,
            registerPasswordEditText, registerPasswordConfirmEditText;
    private ProgressBar registerProgressBar;
    private LinearLayout registerFormLinearLayout, registerLoadingLinearLayout;

    // Non-GUI Stuff
    private ClientController clientController = ClientController.getInstance();
    private final NetworkUtil networkUtil = NetworkUtil.getInstance();

    // Data stuff
    private Credentials credentials;
    /**
     * Written from the background thread by LoadTermsOfServiceTask, so it stays null until loading
     * finishes, and it is set back to null once the user agrees.
     */
    private String tosText = null;

    /**
     * Once true, later submits skip the terms screen and go straight to validation.
     */
    private boolean hasAgreedToTerms = false;
    private boolean isTutor = false;
    /**
     * Sent to the server as its JSON string form, which is "[]" while it stays empty.
     */
    private JSONArray tutorSubjectsList = new JSONArray();
    /**
     * Guards against starting a second check-and-register run while one is still in flight.
     */
    private boolean isMakingAsyncCall = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_register);

        // Views from findViewByID
        registerUserWarning = findViewById(R.id.registerUserWarning);
        registerSubmitImageButton = findViewById(R.id.registerSubmitImageButton);
        registerFirstNameEditText = findViewById(R.id.registerFirstNameEditText);
        registerLastNameEditText = findViewById(R.id.registerLastNameEditText);
        registerUsernameEditText = findViewById(R.id.registerUsernameEditText);
        registerEmailEditText = findViewById(R.id.registerEmailEditText);
        registerPasswordEditText = findViewById(R.id.registerPasswordEditText);
        registerPasswordConfirmEditText = findViewById(R.id.registerPasswordConfirmEditText);
        registerProgressBar = findViewById(R.id.registerProgressBar);
        registerFormLinearLayout = findViewById(R.id.registerFormLinearLayout);
        registerLoadingLinearLayout = findViewById(R.id.registerLoadingLinearLayout);

        // Loads the terms early so the text is ready when the user first presses submit.
        new LoadTermsOfServiceTask().execute();
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Agreement immediately continues the submit that opened the terms screen, so the user
        // doesn't have to press submit again.
        if (requestCode == TOS_AGREE_REQUEST && resultCode == RESULT_OK) {
            hasAgreedToTerms = true;
            tosText = null;
            attemptLogin();
        }
        else {
            // A cancelled or back-pressed terms screen also arrives here and clears any earlier
            // agreement.
            hasAgreedToTerms = false;
            Toast.makeText(this, R.string.registerUserDisagreeToTerms, Toast.LENGTH_LONG).show();
        }
    }
    public void registerTutorAskLabelClicked(View view) {
        ExplainTutorDialog dialogFragment = new ExplainTutorDialog();
        dialogFragment.show(getFragmentManager(), null);
    }
    public void registerSubmitButtonPressed(View view) {
        // Clears the previous server warning before a new attempt.
        registerUserWarning.setVisibility(View.GONE);
        registerUserWarning.setText(getString(R.string.empty));
        if (hasAgreedToTerms) {
            attemptLogin();
        }
        else {
            Intent intent = new Intent(this, TermsOfServiceDialogActivity.class);
            // If loading hasn't finished, this extra carries null.
            intent.putExtra(TOS_TEXT_TAG, tosText);
            startActivityForResult(intent, TOS_AGREE_REQUEST);
        }
    }

    /**
     * Validates the form through the Credentials builder and, if it passes, starts the server
     * checks; nothing happens while an earlier run is still active.
     */
    private void attemptLogin() {
        Log.e(this.getClass().getSimpleName(), "attemptLogin");
        if (isMakingAsyncCall) {
            Log.e(this.getClass().getSimpleName(), "registerTask already instantiated");
        }
        else {
            // Disabled here and re-enabled on every path that ends the attempt, so a double tap
            // can't start two validations.
            registerSubmitImageButton.setEnabled(false);

            boolean cancel = false;
            View focusView = null;

            // build() throws BadCredentialException carrying a code for the first bad field; only
            // the codes below cancel, and any other code leaves cancel false.
            Credentials.CredentialsBuilder builder = new Credentials.CredentialsBuilder();
            try {
                credentials = builder.username(registerUsernameEditText.getText().toString())
                        .email(registerEmailEditText.getText().toString())
                        .password(registerPasswordEditText.getText().toString())
                        .password2(registerPasswordConfirmEditText.getText().toString())
                        .firstName(registerFirstNameEditText.getText().toString())
                        .lastName(registerLastNameEditText.getText().toString())
                        .build();
            } catch (Credentials.BadCredentialException badCredential) {
                // Each handled code marks one field and picks it for focus. Both password codes
                // point at the password field.
                switch (badCredential.getExceptionCode()) {
                    case Credentials.BadCredentialException.BAD_USERNAME:
                        registerUsernameEditText.setError(getString(R.string.credentialsUsernameInvalid));
                        focusView = registerUsernameEditText;
                        cancel = true;
                        break;
                    case Credentials.BadCredentialException.BAD_EMAIL:
                        registerEmailEditText.setError(getString(R.string.credentialsEmailInvalid));
                        focusView = registerEmailEditText;
                        cancel = true;
                        break;
                    case Credentials.BadCredentialException.BAD_PASSWORD:
                    case Credentials.BadCredentialException.BAD_PASSWORD2:
                        registerPasswordEditText.setError(getString(R.string.error_invalid_password));
                        focusView = registerPasswordEditText;
                        cancel = true;
                        break;
                    case Credentials.BadCredentialException.BAD_FIRST_NAME:
                        registerFirstNameEditText.setError(getString(R.string.credentialsNameInvalid));
                        focusView = registerFirstNameEditText;
                        cancel = true;
                        break;
                    case Credentials.BadCredentialException.BAD_LAST_NAME:
                        registerLastNameEditText.setError(getString(R.string.credentialsNameInvalid));
                        focusView = registerLastNameEditText;
                        cancel = true;
                        break;
                }
            }
            // focusView is set whenever cancel is set, since each case assigns both.
            if (cancel) {
                Log.e(this.getClass().getSimpleName(), "attemptLogin there was a cancel");
                // There was an error; don't attempt registration and focus the form field with the error.
                focusView.requestFocus();
                registerSubmitImageButton.setEnabled(true);
            }
            else {
                Log.e(this.getClass().getSimpleName(), "attemptLogin should show progress");
                // Show a progress spinner, and kick off a background task to
                // check the username and email before registering.
                launchRegisterLogic();
            }
        }
    }
    private void launchRegisterLogic() {
        // Set until the check fails or RegisterUserTask finishes, so a second submit sends nothing.
        isMakingAsyncCall = true;
        showProgress(true);
        // Username and email are copied into the task so the check uses the values that were
        // validated here.
        new CheckUserHandleEmailTask(credentials.getUsername(), credentials.getEmail()).execute();
    }

    /**
     * Shows the progress UI and hides the login form.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {
        // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
        // for very easy animations. If available, use these APIs to fade-in
        // the progress spinner.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            // The form is hidden at once and then faded, and each listener reapplies the final
            // visibility when its fade ends, so the end state matches show even if the animation
            // is cut short.
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            registerFormLinearLayout.setVisibility(show ? View.GONE : View.VISIBLE);
            registerFormLinearLayout.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    registerFormLinearLayout.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });

            // Only the progress bar is faded; its enclosing layout switches visibility
            // immediately.
            registerLoadingLinearLayout.setVisibility(show ? View.VISIBLE : View.GONE);
            registerProgressBar.animate().setDuration(shortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    registerProgressBar.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
        } else {
            // The ViewPropertyAnimator APIs are not available, so simply show
            // and hide the relevant UI components.
            registerLoadingLinearLayout.setVisibility(show ? View.VISIBLE : View.GONE);
            registerProgressBar.setVisibility(show ? View.VISIBLE : View.GONE);
            registerFormLinearLayout.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }
    /**
     * Asks the server whether the username and email are free. Results are encoded as a
     * one-element array {ok}, or as {false, usernameTaken, emailTaken} when there is a conflict,
     * or null when the request threw.
     */
    public class CheckUserHandleEmailTask extends AsyncTask<Void, Void, Boolean[]> {
        private String username;
        private String email;

        public CheckUserHandleEmailTask(String username, String email) {
            this.username = username;
            this.email = email;
        }
        @Override
        protected Boolean[] doInBackground(Void... unused) {
            Log.e(this.getClass().getSimpleName(), "doInBackground");
            try {
                ControllerClient controllerClient = new ControllerClient();
                String result = controllerClient.makeRequest(ClientController.ControllerMethods.checkUsernameAndEmail, username, email);
                // A server reply of "username" becomes {false, true, false}, and onPostExecute
                // then shows BAD_USERNAME. A null reply or any reply other than "both", "username"
                // or "email" becomes {true}, which means both are available.
                if (result == null || !result.equals("both")) {
                    if ("username".equals(result)) {
                        return new Boolean[] {false, true, false};
                    }
                    else if ("email".equals(result)) {
                        return new Boolean[] {false, false, true};
                    }
                    else {
                        return new Boolean[] {true};
                    }
                }
                else {
                    return new Boolean[] {false, true, true};
                }

            } catch (HttpException ex) {
                // The HttpException is passed on, and returning null makes onPostExecute show
                // BAD_RESULT.
                handleHttpException(ex);
                return null;
            }
        }
        @Override
        protected void onPostExecute(Boolean[] results) {
            Log.e(this.getClass().getSimpleName(), "onPostExecute");

            // The flag is reset here because the check at the end of the method skips null
            // results.
            if (results == null) {
                isMakingAsyncCall = false;
                registerUserWarning.setText(BAD_RESULT);
                registerUserWarning.setVisibility(View.VISIBLE);
            }
            else if (results.length == 1 && results[0]) {
                Log.e(this.getClass().getSimpleName(), "onPostExecute Username and email good");
                new RegisterUserTask().execute();
            }
            else if (results.length == 1 && !results[0]){
                registerUserWarning.setText(BAD_RESULT);
                registerUserWarning.setVisibility(View.VISIBLE);
            }
            else if (results[1] && results[2]) {
                registerUserWarning.setText(BAD_BOTH);
                registerUserWarning.setVisibility(View.VISIBLE);
                }
            else if (results[1]) {
                    registerUserWarning.setText(BAD_USERNAME);
                    registerUserWarning.setVisibility(View.VISIBLE);
                }
            else if (results[2]) {
                    registerUserWarning.setText(BAD_EMAIL);
                    registerUserWarning.setVisibility(View.VISIBLE);
                }

            // Releases the guard for every non-null result except the one that just launched
            // RegisterUserTask.
            if (results != null && !results[0])
                isMakingAsyncCall = false;
            // Runs on every path, including the one where registration has just started; during
            // that time isMakingAsyncCall is what blocks another submit.
            showProgress(false);
            registerSubmitImageButton.setEnabled(true);

        }
        private void handleHttpException(HttpException ex) {
            switch (ex.getCode()) {

            }
        }

    }
    /**
     * Sends the validated credentials to the server and, on success, stores the returned token as
     * the new login credentials.
     */
    public class RegisterUserTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            Log.e(this.getClass().getSimpleName(), "doInBackground");
            try {
                ControllerClient controllerClient = new ControllerClient();
                // Arguments are positional: username, password, email, first and last name, an
                // empty token, the tutor flag as "true" or "false", and the subject list as a JSON
                // array string.
                String result = controllerClient.makeRequest(ClientController.ControllerMethods.registerUser,

                        credentials.getUsername(),
                        credentials.getPassword(),
                        credentials.getEmail(),
                        credentials.getFirstName(),
                        credentials.getLastName(),
                        "", // token
                        "" + isTutor, // isTutor
                        tutorSubjectsList.toString()
                );

                // The response body is used directly as the auth token; the expiry is refreshed
                // before the credentials are handed to the shared ClientController.
                credentials.setAuthToken(result);
                credentials.updateAuthTokenExpireTime();
                clientController.setCredentials(credentials);

                return true;
            }
            catch (HttpException ex) {
                handleHttpException(ex);
                return false;
            }

        }
        @Override
        protected void onPostExecute(Boolean result) {
            // Always cleared here, ending the run that launchRegisterLogic started.
            isMakingAsyncCall = false;
            if (result) {
                // Registered!
                Toast.makeText(getApplicationContext(), "Registered!", Toast.LENGTH_SHORT).show();
                // On success the progress view is left as it is because a new activity is started.
                startActivity(new Intent(getApplicationContext(), UserLoginActivity.class));
            }
            else {
                registerUserWarning.setText(getString(R.string.registerFailedRegistration));
                registerUserWarning.setVisibility(View.VISIBLE);
                showProgress(false);
                registerSubmitImageButton.setEnabled(true);
            }
        }
        private void handleHttpException(HttpException ex) {
            switch (ex.getCode()) {

            }
        }
    }
    /**
     * Downloads the subjects JSON object from the named S3 bucket into the app cache directory and
     * logs the transfer state. The file path is built when the task is constructed, using the
     * activity's getCacheDir().
     */
    public class GetSubjectJsonTask extends AsyncTask<Void, Void, Void> {
        /**
         * The file named by the key inside the cache directory.
         */
        private final File JSON_FILE = new File(getCacheDir(), JSON_FILE_KEY);
        /**
         * The bucket and key are compile-time constants, which lets JSON_FILE above use the key
         * even though it is declared after it.
         */
        private static final String BUCKET_NAME = "microtutorsubjectbucket";
        private static final String JSON_FILE_KEY = "aws_s3_subjects.json";

        @Override
        protected Void doInBackground(Void... params) {
            // With no connectivity the user gets a toast and the activity is closed instead of a
            // download being started.
            if (!networkUtil.hasNetworkConnectivity()) {
                networkUtil.toastUserNoConnection();
                finish();
                return null;
            }
            // download() only starts the transfer, so doInBackground returns before the file
            // arrives; completion is reported only to the listener.
            TransferObserver observer = clientController.getS3TransferUtility().download(BUCKET_NAME, JSON_FILE_KEY, JSON_FILE);
            observer.setTransferListener(new TransferListener() {
                @Override
                public void onStateChanged(int id, TransferState transferState) {
                    if (transferState == TransferState.COMPLETED) {
                        Log.e("S3 TRANSFER", "COMPLETED!!!!!!!!");
                    }
                    else if (transferState == TransferState.FAILED) {
                        Log.e("S3 TRANSFER", "FAILED!");
                    }
                    else if (transferState == TransferState.WAITING_FOR_NETWORK) {
                        Log.e("S3 TRANSFER", "WAITING FOR NETWORK");
                    }
                }

                @Override
                public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {

                }

                @Override
                public void onError(int id, Exception ex) {
                    Log.e("S3 TRANSFER", "ERROR: " + ex.getMessage() + " " + ex.getStackTrace());
                }
            });
            return null;
        }
    }

    /**
     * Reads the terms asset into tosText on a background thread. If the asset can't be opened or
     * read, a fixed message is shown in its place, so the terms screen always gets some text once
     * the task has run.
     */
    public class LoadTermsOfServiceTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            InputStream is = null;
            Scanner scanner = null;
            StringBuilder stringBuilder = new StringBuilder();
            try {
                is = getAssets().open(TERMS_FILE_NAME);
                scanner = new Scanner(is);
                // Each line is followed by '\n', including the last, so the result ends with a
                // newline and an empty asset yields "".
                while (scanner.hasNextLine()) {
                    stringBuilder.append(scanner.nextLine()).append('\n');
                }
                tosText = stringBuilder.toString();
            }
            catch (IOException ex) {
                Log.e(this.getClass().getSimpleName(), ex.getMessage());
                ex.printStackTrace();

                // The user can still agree while this fallback message is shown.
                tosText = "Could not load Terms of Service!";
            }
            finally {
                // Both are closed because either may be null, depending on where the failure
                // happened; close() skips null.
                close(is);
                close(scanner);
            }

            return null;
        }
        /**
         * Closes the given resource, logging an IOException instead of throwing it, so one failed
         * close does not stop the next from running.
         */
        private void close(Closeable closeable) {
            if (closeable!= null) {
                try {
                    closeable.close();
                }
                catch (IOException ex) {
                    Log.e(this.getClass().getSimpleName(), ex.getMessage());
                }
            }
        }

    }
    /**
     * Groups tutor subjects under their topic, keeping the order in which subjects were added
     * within each topic.
     */
    public class TutorSubjectsAdapter extends BaseAdapter {
        private Map<String, List<String>> topicToSubjectsMap = new HashMap<>();
        private int count = 0;
        /**
         * A topic's list is created the first time that topic is seen. Duplicates are kept:
         * add("Math", "Algebra") twice leaves ["Algebra", "Algebra"] under "Math".
         */
        public void add(String topic, String subject) {
            if (!topicToSubjectsMap.containsKey(topic)) {
                topicToSubjectsMap.put(topic, new ArrayList<String>());
            }
            topicToSubjectsMap.get(topic).add(subject);
            // count is the number of pairs added, not the number of topics; the example above
            // gives 2 for a single topic.
            count++;
        }

        @Override
        public int getCount() {
            return count;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return null;
        }
    }


    /**
     * Returns null until the terms have loaded and again after the user agrees.
     */
    public String getTosText() {
        return tosText;
    }
}
