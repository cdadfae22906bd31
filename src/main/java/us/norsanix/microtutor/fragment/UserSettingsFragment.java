/*
 * Settings screen with a switch that turns tutor mode on and off and shows the tutor's subjects
 * while it is on. Turning the switch on as a known tutor enables tutor mode at once. Otherwise,
 * unless tutor mode is already set, CheckIfTutorTask asks the Lambda controller with the stored
 * auth token whether the user is a tutor. A yes loads the returned subjects into
 * ClientController's shared list and shows them, a no starts TutorSignUpDialogActivity, and a
 * failure turns the switch back off. onActivityResult turns the sign-up result into tutor flags on
 * the shared ClientController, which also saves the flags after each toggle the user makes.
 */
package us.norsanix.microtutor.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.amazonaws.mobileconnectors.lambdainvoker.LambdaFunctionException;
import com.amazonaws.mobileconnectors.lambdainvoker.LambdaInvokerFactory;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import us.norsanix.microtutor.R;
import us.norsanix.microtutor.TutorSignUpDialogActivity;
import us.norsanix.microtutor.lambda.InvokeMicrotutorControllerInterface;
import us.norsanix.microtutor.lambda.Request;
import us.norsanix.microtutor.util.ClientController;
import us.norsanix.microtutor.util.Credentials;

public class UserSettingsFragment extends Fragment {

    private String title;
    private Switch tutorModeSwitch;
    /**
     * Ties the sign-up activity's result back to onActivityResult.
     */
    private static final int TUTOR_SIGNUP_REQUEST_CODE = 1;
    private LinearLayout tutorSubjects;
    private ClientController clientController = ClientController.getInstance();
    /**
     * Taken once when the fragment is constructed; CheckIfTutorTask reads the auth token from this
     * reference.
     */
    private Credentials credentials = clientController.getCredentials();

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.e(this.getClass().getSimpleName(), "onActivityResult");

        // Only the IS_TUTOR result code counts as a finished sign-up. Any other code, including a
        // cancel, clears tutor status.
        if(requestCode == TUTOR_SIGNUP_REQUEST_CODE) {
            if(resultCode == TutorSignUpDialogActivity.IS_TUTOR) {
                clientController.setIsTutor(true);
                // Switch is already set, so just set the flag
                clientController.setIsTutorMode(true);
            }
            else {
                clientController.setIsTutor(false);
                clientController.setIsTutorMode(false);
                tutorModeSwitch.setChecked(false);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_user_settings,
                container, false);

        tutorSubjects = rootView.findViewById(R.id.settingsTutorSubjects);
        tutorModeSwitch = rootView.findViewById(R.id.tutorModeSwitch);
        // Synchronize the switch setting with the saved tutor mode value
        tutorModeSwitch.setChecked(clientController.isTutorMode());
        tutorModeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged (CompoundButton buttonView,
                                                      boolean isChecked){
                        // Only user touches pass this test: the setChecked calls in
                        // onActivityResult and onPostExecute leave isPressed false, so they change
                        // neither flags nor saved state.
                        if (buttonView.isPressed()) {
                            if (isChecked) {
                                if (clientController.getIsTutor()) {
                                    // Tutor is already enrolled
                                    clientController.setIsTutorMode(true);
                                    // Immediately show the tutor results
                                    showTutorData(true);
                                } else if (!clientController.isTutorMode()) {
                                    // The check runs off the main thread, and the switch stays on
                                    // until onPostExecute decides whether to keep it, start
                                    // sign-up or reset it.
                                    new CheckIfTutorTask().execute();
                                } // else they are already in tutor mode
                            } else {
                                clientController.setIsTutorMode(false);
                                showTutorData(false);
                            }
                            // save runs straight after the branch, so in the check-task case it
                            // stores the flags as they are before the task's answer arrives.
                            clientController.save();
                        }
                    }
                });

        return rootView;
    }

    public static UserSettingsFragment newInstance(String title) {
        UserSettingsFragment result = new UserSettingsFragment();

        result.title = title;

        return result;
    }

    public String getTitle() {
        return title;
    }

    private void showTutorData(boolean show) {
        List<String> subjects = ClientController.getTutorSubjects();
        // Views are added only while the container holds at most one child, so the subjects are
        // filled in once and later calls only change visibility; with one child and subjects [a,
        // b], two TextViews are added, the count becomes 3, and the next call adds none.
        if(tutorSubjects.getChildCount() <= 1) {
            for (String subject : subjects) {
                TextView txt = new TextView(ClientController.getAppContext());
                txt.setText(subject);
                tutorSubjects.addView(txt);
            }
        }
        // INVISIBLE hides the subjects but keeps their space in the layout, unlike GONE.
        tutorSubjects.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Returns TRUE or FALSE from the reply's result.isTutor, or null on failure, and keeps any
     * subjects array for onPostExecute.
     */
    public class CheckIfTutorTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Written in doInBackground and read in onPostExecute; null when the reply has no
         * "subjects" key.
         */
        private JSONArray subjects;

        @Override
        protected Boolean doInBackground(Void... params) {
            Log.e(this.getClass().getSimpleName(), "CheckIfTutorTask doInBackground");

            // Sent directly rather than through ControllerClient, so there is no connectivity
            // check and the status field is not tested; a reply whose result is not a JSON object
            // ends in JSONException and null.
            Request request = new Request(credentials.getAuthToken(),
                    ClientController.ControllerMethods.checkIfTutor.name(), new String[0]);

            try {
                LambdaInvokerFactory invokerFactory =
                        clientController.getLambdaInvokerFactory();
                InvokeMicrotutorControllerInterface controllerInterface =
                        invokerFactory.build(InvokeMicrotutorControllerInterface.class);

                String lambdaResponse = controllerInterface.invoke(request);
                JSONObject lambdaResponseObj = new JSONObject(lambdaResponse);

                Log.e(this.getClass().getSimpleName(), lambdaResponseObj.toString());

                // Check the lambdaResponseObj for the value
                JSONObject result = lambdaResponseObj.
                        getJSONObject(ClientController.LambdaResponseFields.result.name());

                subjects = result.has("subjects") ?
                        result.getJSONArray("subjects") : null;

                // getBoolean throws when isTutor is missing or not a boolean, which also ends in
                // null.
                return result.getBoolean("isTutor");
            }
            catch (LambdaFunctionException ex) {
                Log.e(this.getClass().getSimpleName(), ex.getMessage() + " " +
                        ex.getDetails() + " " + ex.getStackTrace());
            }
            catch (JSONException jsonex) {
                Log.e(this.getClass().getSimpleName(), jsonex.getMessage() + " " +
                        jsonex.getStackTrace());
            }
            // A Lambda or JSON failure (a refused call among them) gives no answer: null, which
            // turns the switch back off instead of sending a tutor into sign-up.
            return null;
        }

        @Override
        protected void onPostExecute(Boolean isTutor) {
            // The user left this screen while the check ran: nothing here can be shown or started.
            if (!isAdded()) {
                return;
            }
            if (isTutor == null) {
                Toast.makeText(getContext(), "Could not check your tutor status. Please try again soon.", Toast.LENGTH_LONG).show();
                tutorModeSwitch.setChecked(false);
            }
            else if(!isTutor) {
                Log.e(this.getClass().getSimpleName(), "Not a tutor, launching tutor signup Activity");
                // Launch the TutorSignUp Activity
                clientController.setIsTutor(false);
                // startActivityForResult is called on the fragment, so the result comes back to
                // this fragment's onActivityResult under TUTOR_SIGNUP_REQUEST_CODE.
                Intent intent = new Intent(getContext(), TutorSignUpDialogActivity.class);
                startActivityForResult(intent, TUTOR_SIGNUP_REQUEST_CODE);
                // Handle the results in the onActivityResult function
            }
            else {
                // Therefore, we are already a tutor
                clientController.setIsTutor(true);
                List<String> tutorSubjectsList =
                        ClientController.getTutorSubjects();
                // Reset the data
                tutorSubjectsList.clear();
                // A yes without a "subjects" key leaves the shared list empty, since the loop then
                // runs zero times.
                int length = subjects == null ? 0 : subjects.length();
                for (int i = 0; i < length; i++) {
                    String subject = null;
                    // Get the data from the JSON array
                    try {
                        subject = subjects.getString(i);
                    } catch (JSONException e) {
                        Log.e(this.getClass().getSimpleName(), "Could not retrieve subject from JSON array.");
                    }
                    // A failed read still adds an empty string, so the list keeps exactly one
                    // entry per array index.
                    if (subject == null) {
                        subject = "";
                    }
                    tutorSubjectsList.add(subject);
                }
                clientController.setIsTutorMode(true);
                showTutorData(true);
            }
        }
    }
}
