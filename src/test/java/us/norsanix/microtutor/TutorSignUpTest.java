/*
 * Walks a student through turning on tutor mode from the settings tab. The server reports no tutor
 * and the sign-up screen lists the subjects. Incomplete forms are refused with toasts, a server
 * failure turns the switch back off, and a confirmed sign-up turns the home lists into the
 * tutor's. The failure comes from pointing the server's data directory at a folder where db.json
 * is a directory, and the property is restored right after. The helpers replay the user's taps.
 */
package us.norsanix.microtutor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.design.widget.TabLayout;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.MicrotutorControllerService;
import us.norsanix.microtutor.util.ClientController;

public class TutorSignUpTest extends AppTestSupport {

    @Test
    public void signUpAsTutorFromSettings() throws Exception {
        String bob = registerOnServer("bobstudent", "secret123", "false", "[]");
        // Bob's Algebra question is what the new tutor's pending list should show at the end.
        postQuestion(bob, "Linear equations", "Algebra", "Solve 2x + 3 = 7");
        String ann = registerOnServer("annlee", "secret123", "false", "[]");
        UserHomeActivity home = logIn("annlee", "secret123");
        ((TabLayout) home.findViewById(R.id.userHomeTabLayout)).getTabAt(2).select();
        settle();
        Switch tutorMode = (Switch) home.findViewById(R.id.tutorModeSwitch);

        // Not a tutor: the server says so and sign-up opens, listing the subjects of the subject file.
        TutorSignUpDialogActivity signUp = turnOn(home, tutorMode);
        LinearLayout boxes = (LinearLayout) signUp.findViewById(R.id.subjectCheckboxesLayout);
        // The checkboxes are added after the screen opens, one per subject, so the test waits
        // until all six are there.
        waitUntil(() -> boxes.getChildCount() == 6);

        // No PayPal email, or no subject: a toast, and nothing is sent.
        clickText(signUp, "Sign up");
        assertEquals("Please enter the email associated with your PayPal account.", ShadowToast.getTextOfLatestToast());
        type(signUp, R.id.tutorPayPalEmailAddessEditText, "ann@paypal.example");
        clickText(signUp, "Sign up");
        assertEquals("You need to select at least one subject to sign up as a tutor...", ShadowToast.getTextOfLatestToast());

        // A sign-up that fails turns the switch back off.
        check(boxes, "Algebra");
        String serverDir = System.getProperty(MicrotutorControllerService.DATA_DIR_PROPERTY);
        File broken = folder.newFolder("broken");
        // db.json is made a directory, so the server cannot use it and the sign-up call fails.
        assertTrue(new File(broken, "db.json").mkdir());
        System.setProperty(MicrotutorControllerService.DATA_DIR_PROPERTY, broken.getPath());
        confirm(signUp);
        assertEquals("Could not complete tutor sign up. Please try again soon.", ShadowToast.getTextOfLatestToast());
        returnResult(home, signUp);
        // After the failure, neither the switch nor the controller's tutor mode stays on.
        assertFalse(tutorMode.isChecked());
        assertFalse(ClientController.getInstance().isTutorMode());
        // Restored at once, so that the next sign-up reaches the working data directory.
        System.setProperty(MicrotutorControllerService.DATA_DIR_PROPERTY, serverDir);

        // Confirmed: the checked subjects and the email are sent, and tutor mode is on.
        signUp = turnOn(home, tutorMode);
        LinearLayout subjects = (LinearLayout) signUp.findViewById(R.id.subjectCheckboxesLayout);
        waitUntil(() -> subjects.getChildCount() == 6);
        type(signUp, R.id.tutorPayPalEmailAddessEditText, "ann@paypal.example");
        check(subjects, "Algebra");
        check(subjects, "Calculus");
        confirm(signUp);
        assertEquals("Signed up as a tutor!", ShadowToast.getTextOfLatestToast());
        returnResult(home, signUp);
        assertTrue(ClientController.getInstance().isTutorMode());
        assertTrue(ClientController.getInstance().getIsTutor());
        // In tutor mode the menu item for adding a question is hidden.
        assertFalse(ClientController.getInstance().getAppMenu().findItem(R.id.menu_add).isVisible());
        JSONObject tutor = serverCall(ann, "checkIfTutor").getJSONObject("result");
        assertTrue(tutor.getBoolean("isTutor"));
        // The server stores exactly the two checked subjects as a JSON array.
        assertEquals("[\"Algebra\",\"Calculus\"]", tutor.getJSONArray("subjects").toString());

        // The lists are the tutor's: pending holds other students' questions in the tutor's subjects.
        org.robolectric.Shadows.shadowOf(home).clickMenuItem(R.id.menu_refresh);
        settle();
        ListView pending = (ListView) home.findViewById(R.id.userPendingListView);
        assertEquals(1, pending.getAdapter().getCount());
        // Ann's own tutor pending list holds Bob's Algebra question.
        assertEquals("Linear equations", ClientController.getTutorPending().get(0).getTitle());
    }

    /** Plays the user turning the switch on, and waits for the sign-up screen it leads to. */
    private static TutorSignUpDialogActivity turnOn(UserHomeActivity home, Switch tutorMode) {
        // The switch is held pressed during the click, as a finger would hold it.
        tutorMode.setPressed(true);
        tutorMode.performClick();
        tutorMode.setPressed(false);
        return next(home, TutorSignUpDialogActivity.class);
    }

    /**
     * Clicks every box whose label equals the subject, and does nothing for an unknown subject. A
     * click toggles the box, so calling this twice for the same subject unticks it.
     */
    private static void check(LinearLayout boxes, String subject) {
        for (int i = 0; i < boxes.getChildCount(); i++) {
            CheckBox box = (CheckBox) boxes.getChildAt(i);
            if (box.getText().toString().equals(subject)) {
                box.performClick();
            }
        }
    }

    private static void confirm(TutorSignUpDialogActivity signUp) {
        // Sign up raises a confirmation dialog; the positive button sends the form.
        clickText(signUp, "Sign up");
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        // The sign-up screen finishes after both success and failure, as the two callers show.
        waitUntil(signUp::isFinishing);
    }
}
