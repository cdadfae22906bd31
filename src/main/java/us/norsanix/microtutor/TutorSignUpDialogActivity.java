/*
 * Lets a user apply to be a tutor. On creation it downloads a subject JSON file from an S3 bucket
 * into the cache directory, parses each group's "subjects" array into the subjects list, and adds
 * one checkbox per name. Checking and unchecking boxes keeps checkedSubjects in step through
 * onCheckedChanged. Submit requires a non-empty payment email and at least one checked subject,
 * asks for confirmation, then sends the subjects followed by the email to the addTutor controller
 * method on a background task. When that request ends, the activity sets IS_TUTOR or NOT_TUTOR as
 * its result and finishes.
 */
package us.norsanix.microtutor;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Scanner;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import us.norsanix.microtutor.client.ControllerClient;
import us.norsanix.microtutor.ex.HttpException;
import us.norsanix.microtutor.util.ClientController;
import us.norsanix.microtutor.util.Credentials;

public class TutorSignUpDialogActivity extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener {

    /**
     * Result codes passed to setResult when the sign-up request ends: IS_TUTOR only when the
     * server answered "true", and NOT_TUTOR for any other answer or an HTTP error.
     */
    public static final int IS_TUTOR = 1;
    public static final int NOT_TUTOR = 2;


    private final ClientController clientController = ClientController.getInstance();
    private Credentials credentials = clientController.getCredentials();

    private ProgressBar progressBar;
    private TextView banner;
    private LinearLayout checkboxesLayout;
    private LinearLayout payPalEmailLayout;
    private EditText payPalEmailField;


    /**
     * Subject names in the order they were parsed from the downloaded file. The download listener
     * fills this list and createCheckboxes reads it once to build the boxes.
     */
    private List<String> subjects = new ArrayList<String>();
    private List<CheckBox> checkBoxes = new ArrayList<CheckBox>();
    /**
     * Holds the label text of each currently checked box. Because it is a set, a name is sent at
     * most once, and the set's iteration order, not the on-screen order, decides the order in the
     * request.
     */
    private Set<String> checkedSubjects = new HashSet<String>();



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutor_sign_up_dialog);

        progressBar = findViewById(R.id.tutorSignupProgressBar);
        checkboxesLayout = findViewById(R.id.subjectCheckboxesLayout);
        banner = findViewById(R.id.tutorSignupBanner);
        payPalEmailLayout = findViewById(R.id.tutorPayPalEmailLayout);
        payPalEmailField = findViewById(R.id.tutorPayPalEmailAddessEditText);

        // Get valid subjects
        new GetSubjectJsonTask().execute();
    }

    /**
     * Called from the download listener only after parsing succeeds. It hides the spinner, shows
     * the banner and adds one checkbox per entry in subjects, each reporting to this activity's
     * onCheckedChanged. An empty list leaves the banner with no boxes, so submit can never pass
     * the subject check.
     */
    private void createCheckboxes() {
        progressBar.setVisibility(ProgressBar.GONE);
        banner.setVisibility(TextView.VISIBLE);

        for (String subject : subjects) {
            CheckBox checkBox = new CheckBox(this);
            checkBox.setText(subject);
            checkBox.setOnCheckedChangeListener(this);
            checkBoxes.add(checkBox);
            checkboxesLayout.addView(checkBox);
        }

    }

    /**
     * The checks run in order, email first, so with both missing only the email toast shows. The
     * email test is an exact match against the empty string, so a field holding only spaces passes
     * it.
     */
    public void tutorSignupSubmitButtonClicked(View v) {

        // They need to enter their PayPal email address
        if (payPalEmailField.getText().toString().equals("")) {
            Toast.makeText(
                    this,
                    "Please enter the email associated with your PayPal account.",
                    Toast.LENGTH_LONG
            ).show();
            payPalEmailField.requestFocus();
        }
        // They need to check at least one subject
        else if (checkedSubjects.size() == 0) {
            Toast.makeText(
                    this,
                    "You need to select at least one subject to sign up as a tutor...",
                    Toast.LENGTH_SHORT
            ).show();
        }
        else {

            // Nothing is sent until the user confirms with the positive button. The negative
            // button has no listener, so it only closes the dialog and leaves the form as it was.
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.confirmTutorPayPalEmailTitle))
                    .setMessage(getString(R.string.confirmTutorPayPalEmail))
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(
                                    DialogInterface dialog,
                                    int whichButton
                            ) {
                                // Put checked subjects and PayPal email into array
                                String[] subjectsAndPayPalEmail = new String[checkedSubjects.size() + 1];
                                // The array is one longer than the set: checked subjects fill
                                // indexes 0 to n-1 and the email takes the last slot. For example,
                                // two subjects give length 3 with the email at index 2. The set is
                                // read at confirm time, so the boxes checked then are the ones
                                // sent.
                                int i = 0;
                                for (Iterator<String> itr = checkedSubjects.iterator(); itr.hasNext(); ) {
                                    subjectsAndPayPalEmail[i++] = itr.next();
                                }
                                // After the loop, i equals checkedSubjects.size(), which is
                                // exactly the last index.
                                subjectsAndPayPalEmail[i] = payPalEmailField.getText().toString();

                                // Send tutor application to API
                                new TutorSignupTask().execute(subjectsAndPayPalEmail);
                            }
                    }).setNegativeButton(android.R.string.no, null).show();
        }
    }

    /**
     * Keyed by the checkbox label, so each toggle adds or removes that name. A repeated event for
     * the same state leaves the set unchanged.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView,
                                 boolean isChecked) {
        if (isChecked) {
            checkedSubjects.add(buttonView.getText().toString());
            Log.e(this.getClass().getSimpleName(), "onCheckedChanged add " + buttonView.getText());
        }
        else {
            checkedSubjects.remove(buttonView.getText().toString());
            Log.e(this.getClass().getSimpleName(), "onCheckedChanged rm " + buttonView.getText());
        }
    }

    /**
     * Queues the S3 download and attaches a listener, and doInBackground returns as soon as the
     * download is queued. All parsing and UI work happens later, in the listener's COMPLETED
     * branch.
     */
    public class GetSubjectJsonTask extends AsyncTask<Void, Void, Void> {

        private static final String BUCKET_NAME = "microtutorsubjectbucket";
        private static final String JSON_FILE_KEY = "aws_s3_subjects.json";
        /**
         * The file name matches the object key, and this same File is both the download target and
         * what the listener reads. It is built when the task is constructed, using the activity's
         * getCacheDir.
         */
        private final File JSON_FILE = new File(getCacheDir(), JSON_FILE_KEY);


        @Override
        protected Void doInBackground(Void... params) {
            // download returns an observer without waiting for the transfer, so the listener below
            // is how completion is learned.
            TransferObserver transferObserver = clientController.getS3TransferUtility().download(
                    BUCKET_NAME,
                    JSON_FILE_KEY,
                    JSON_FILE
            );

            transferObserver.setTransferListener(new TransferListener() {
                @Override
                public void onStateChanged(int id, TransferState state) {
                    // Only COMPLETED leads to parsing. FAILED and WAITING_FOR_NETWORK just log, so
                    // the progress bar stays on screen in those states.
                    if (state == TransferState.COMPLETED) {
                        Log.e("S3 TRANSFER", "COMPLETED!!!!!!!!");
                        // Read the JSON file
                        Scanner in = null;
                        try {
                            in = new Scanner(JSON_FILE);
                            // Only the first line of the file is parsed, so the JSON has to sit on
                            // one line. The top level is an object of groups, and each group's
                            // value is an object with a "subjects" array of objects that carry a
                            // "name" string. For example, {"g":{"subjects":[{"name":"Math"}]}}
                            // adds Math.
                            JSONObject json = new JSONObject(in.nextLine());
                            Iterator<String> itr = json.keys();
                            while (itr.hasNext()) {
                                String nextKey = itr.next();

                                JSONObject object = (JSONObject) json.get(nextKey);
                                JSONArray subjectArray = object.getJSONArray("subjects");

                                for (int i = 0; i < subjectArray.length(); ++i) {
                                    JSONObject subject = subjectArray.getJSONObject(i);
                                    // Names from all groups are appended to one list, group after
                                    // group.
                                    subjects.add(subject.getString("name"));
                                }
                            }
                            // Reached only after every group has been parsed. A JSON error partway
                            // through shows no checkboxes; the user is told and the screen closes.
                            createCheckboxes();
                        }
                        catch (FileNotFoundException fnf) {
                            // If the file cannot be opened, only a log line is written; the
                            // spinner stays and the screen stays open.
                            Log.e("FNF", fnf.getMessage());
                        }
                        catch (JSONException je) {
                            Log.e("JSONEX", je.getMessage());
                            Toast.makeText(TutorSignUpDialogActivity.this, "Could not load the subjects. Please try again soon.", Toast.LENGTH_LONG).show();
                            finish();
                        }
                        finally {
                            // Runs on every path, including after finish() in the JSON error
                            // branch. close skips a null Scanner, which is what remains when
                            // opening the file failed.
                            close(in);
                        }
                    }
                    else if (state == TransferState.FAILED) {
                        Log.e("S3 TRANSFER", "FAILED!");
                    }
                    else if (state == TransferState.WAITING_FOR_NETWORK) {
                        Log.e("S3 TRANSFER", "WAITING FOR NETWORK");
                    }
                }

                @Override
                public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {

                }

                @Override
                public void onError(int id, Exception ex) {

                }

                // Closes any Closeable except null, and logs an IOException instead of rethrowing
                // it, so cleanup cannot throw out of the listener.
                private void close(Closeable c) {
                    if (c != null) {
                        try {
                            c.close();
                        }
                        catch (IOException e) {
                            Log.e("CLOSE CANT", e.getMessage());
                        }
                    }
                }
            });

            return null;
        }

    }

    /**
     * Sends the checked subjects, then the email, as the arguments of addTutor. Success means the
     * response text equals "true" ignoring case; any other reply, including null, counts as
     * failure.
     */
    public class TutorSignupTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {
            Log.e(this.getClass().getSimpleName(), "doInBackground");
            Boolean result;

            try {
                final ControllerClient controllerClient =	new ControllerClient();
                result =
                        "true".equalsIgnoreCase(controllerClient.makeRequest(ClientController.ControllerMethods.addTutor, params));
            }
            catch (HttpException e) {
                // Any HTTP error becomes a plain failure, and its code is not examined.
                result = Boolean.FALSE;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            Log.e(this.getClass().getSimpleName(), "onPostExecute");
            String msg;
            if (success) {
                msg = "Signed up as a tutor!";

            }
            else {
                msg = "Could not complete tutor sign up. Please try again soon.";

            }

            Toast.makeText(TutorSignUpDialogActivity.this, msg, Toast.LENGTH_SHORT).show();

            // Both outcomes set a result and close the screen, so the caller learns the outcome
            // only through IS_TUTOR or NOT_TUTOR.
            setResult(success ? IS_TUTOR : NOT_TUTOR);
            finish();
        }
    }


}
