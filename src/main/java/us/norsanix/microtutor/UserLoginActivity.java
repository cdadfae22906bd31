/*
 * Logs a user in. The form values are checked locally, a background task sends them to
 * loginAndReturnAuthToken, and on success the returned token is stored in the shared credentials
 * with a fresh expiry time before the home screen opens. The authTask field allows one login
 * request at a time; it is cleared, and the spinner hidden, when the task ends or is cancelled. A
 * separate forgot-password panel sends the lower-cased address to generateResetPasswordPage and
 * disables its button for thirty seconds after each answer. The register button opens the
 * registration screen.
 */
package us.norsanix.microtutor;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import us.norsanix.microtutor.client.ControllerClient;
import us.norsanix.microtutor.ex.HttpException;
import us.norsanix.microtutor.util.ClientController;
import us.norsanix.microtutor.util.Credentials;
import us.norsanix.microtutor.util.NetworkUtil;

/**
 * A login screen that offers login via username/password.
 */
public class UserLoginActivity extends AppCompatActivity {

    private final ClientController clientController = ClientController.getInstance();
    private final NetworkUtil networkUtil = NetworkUtil.getInstance();
    /**
     * The login task writes the new token and its expiry time into this shared object.
     */
    private Credentials credentials =	clientController.getCredentials();

    private LinearLayout forgotPasswordLayout;
    private Button forgotPasswordBtn;
    private EditText forgotPasswordField;

    /**
     * Non-null only while a login request is running. attemptLogin returns early while it is set,
     * so repeated taps or enter presses send a single request.
     */
    private GetLoginTokenTask authTask = null;

    // UI references.
    private AutoCompleteTextView loginUsernameAutoCompleteTextView;
    private EditText loginPasswordEditText;
    private View loginForm;
    private View loginProgressBar;
    private TextView loginErrorTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_user_login);

        forgotPasswordLayout = findViewById(R.id.forgotPasswordLayout);
        forgotPasswordBtn = findViewById(R.id.forgotPasswordBtn);
        forgotPasswordField = findViewById(R.id.forgotPasswordField);

        loginErrorTextView = findViewById(R.id.loginErrorTextView);
        // Set up the login form.
        loginUsernameAutoCompleteTextView = findViewById(R.id.loginUsernameAutoCompleteTextView);

        loginPasswordEditText = findViewById(R.id.loginPasswordEditText);
        loginPasswordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // The keyboard's login action, or an IME_NULL enter key, logs in the same way the
                // button does and consumes the event. Any other action is left to the default
                // handling.
                if (id == R.id.login || id == EditorInfo.IME_NULL) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });

        Button loginSignInRegisterButton = findViewById(R.id.loginSignInRegisterButton);
        loginSignInRegisterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });

        loginForm = findViewById(R.id.loginUsernameForm);
        loginProgressBar = findViewById(R.id.loginProgressBar);
    }

    /**
     * Attempts to sign in or register the account specified by the login form.
     * If there are form errors (invalid email, missing fields, etc.), the
     * errors are presented and no actual login attempt is made.
     */
    private void attemptLogin() {
        if (authTask != null) {
            return;
        }

        // Reset errors.
        loginUsernameAutoCompleteTextView.setError(null);
        loginPasswordEditText.setError(null);

        // Store values at the time of the login attempt.
        String username = loginUsernameAutoCompleteTextView.getText().toString();
        String password = loginPasswordEditText.getText().toString();

        // Both fields are checked before deciding, so each can show its error at once. The
        // username check runs second, so when both fail, focus lands on the username field.
        boolean cancel = false;
        View focusView = null;

        // Check for a valid password, if the user entered one.
        if (!TextUtils.isEmpty(password) && !isPasswordValid(password)) {
            loginPasswordEditText.setError(getString(R.string.error_invalid_password));
            focusView = loginPasswordEditText;
            cancel = true;
        }

        // Check for a valid email address.
        if (TextUtils.isEmpty(username)) {
            loginUsernameAutoCompleteTextView.setError(getString(R.string.error_field_required));
            focusView = loginUsernameAutoCompleteTextView;
            cancel = true;
        } else if (!isUsernameValid(username)) {
            loginUsernameAutoCompleteTextView.setError(getString(R.string.error_invalid_email));
            focusView = loginUsernameAutoCompleteTextView;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Show a progress spinner, and kick off a background task to
            // perform the user login attempt.
            showProgress(true);

            authTask = new GetLoginTokenTask(this);
            // Arguments go in as password, then username, and the task passes params[0] and
            // params[1] to the request in that same order.
            authTask.execute(password, username);
        }
    }

    private boolean isUsernameValid(String username) {
        // TODO: Add validation
        return true;
    }

    private boolean isPasswordValid(String password) {
        // TODO: Add validation
        return true;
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
            // Each view's visibility is set before its fade and again in onAnimationEnd, so each
            // view ends in the right state once its fade over the system short duration finishes.
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            loginForm.setVisibility(show ? View.GONE : View.VISIBLE);
            loginForm.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    loginForm.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });

            loginProgressBar.setVisibility(show ? View.VISIBLE : View.GONE);
            loginProgressBar.animate().setDuration(shortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    loginProgressBar.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
        } else {
            // The ViewPropertyAnimator APIs are not available, so simply show
            // and hide the relevant UI components.
            loginProgressBar.setVisibility(show ? View.VISIBLE : View.GONE);
            loginForm.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Sends the login and returns a status code: the error's code on HttpException, otherwise 200
     * once the token has been stored.
     */
    public class GetLoginTokenTask extends AsyncTask<String, Void, Integer> {

        private final Context context;

        public GetLoginTokenTask(Context context) {
            this.context = context;
        }

        @Override
        protected Integer doInBackground(String... params) {
            Log.e(this.getClass().getSimpleName(), "doInBackground");
            String result = null;
            try {
                final ControllerClient controllerClient =	new ControllerClient();
                result =
                        controllerClient.makeRequest(
                                ClientController.ControllerMethods.loginAndReturnAuthToken, params[0], params[1]
                        );
            }
            catch (HttpException ex) {
                // Returning here skips the token update, so a failed login leaves the stored token
                // and its expiry as they were.
                return ex.getCode();
            }
            // Runs on the background thread. The expiry is refreshed right after the new token is
            // set.
            credentials.setAuthToken(result);
            credentials.updateAuthTokenExpireTime();
            return 200;
        }

        @Override
        protected void onPostExecute(Integer responseCode) {

            // Codes not listed here, such as 401 or 404, show no message. The form still
            // reappears, because the lines after the switch run for every code.
            switch (responseCode) {
                case 200:
                    // The login screen is not finished here, so pressing back from home returns to
                    // it.
                    Intent intent = new Intent(context, UserHomeActivity.class);
                    startActivity(intent);
                    break;
                case 400:
                case 403:
                    loginErrorTextView.setText(getString(R.string.login_bad_credentials));
                    loginErrorTextView.setError("!");
                    loginErrorTextView.requestFocus();
                    loginErrorTextView.setVisibility(View.VISIBLE);
                    break;
                case 500:
                    loginErrorTextView.setText(getString(R.string.server_error));
                    loginErrorTextView.setError("!");
                    loginErrorTextView.requestFocus();
                    loginErrorTextView.setVisibility(View.VISIBLE);
                    break;
            }
            // Cleared on every outcome so that attemptLogin accepts the next try.
            authTask = null;
            showProgress(false);

        }

        @Override
        protected void onCancelled() {
            // Cancelling also frees the guard and restores the form, matching the end of
            // onPostExecute.
            authTask = null;
            showProgress(false);
        }
    }


    public void registerButtonPressed(View view) {
        startActivity(new Intent(this, UserRegister.class));
    }

    /**
     * Reveals the reset panel and moves focus to its field, which forgotPasswordBtnPressed later
     * reads.
     */
    public void forgotPasswordPressed(View view) {

        forgotPasswordLayout.setVisibility(View.VISIBLE);

        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromInputMethod(forgotPasswordField.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);

        forgotPasswordField.requestFocus();
    }

    public void forgotPasswordBtnPressed(View view) {


        // The button is disabled before the request starts, so extra taps cannot send more
        // requests. ForgotPasswordTask re-enables it once the result arrives.
        forgotPasswordBtn.setEnabled(false);
        // The address is lower-cased with the default locale before sending, and an empty field is
        // still sent.
        new ForgotPasswordTask().execute(forgotPasswordField.getText().toString().toLowerCase());

    }

    /**
     * Returns true when the request completes without an HttpException. The response body is not
     * read.
     */
    public class ForgotPasswordTask extends AsyncTask<String, Void, Boolean> {


        @Override
        protected Boolean doInBackground(String... params) {
            Log.e(this.getClass().getSimpleName(), "doInBackground");
            try {
                final ControllerClient controllerClient =	new ControllerClient();
                controllerClient.makeRequest(
                        ClientController.ControllerMethods.generateResetPasswordPage, params[0]
                );
            }
            catch (HttpException ex) {
                // An HTTP error means the request was not taken, and the toast says so.
                switch (ex.getCode()) {
                    default:
                        break;
                }
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean sent) {

            Toast.makeText(
                    getApplicationContext(),
                    sent ? "Reset password request sent!" : "Sorry, the reset password request failed.",
                    Toast.LENGTH_LONG
            ).show();

            // Re-enable the button after 30 seconds
            forgotPasswordBtn.postDelayed(new Runnable() {
                // The 30000 ms delay starts when the result arrives, not when the button was
                // pressed, so a slow reply keeps the button disabled for longer.
                public void run() {
                    forgotPasswordBtn.setEnabled(true);
                }
            }, 30000);

        }

    }


}
