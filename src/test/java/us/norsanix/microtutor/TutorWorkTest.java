/*
 * Follows a tutor through tutor mode: the server check that fills in the tutor's subjects, the
 * tutor's pending and answered lists, answering a question with a camera photo, and keeping tutor
 * mode and subjects across restarts. The seed data gives tom one answered Algebra question and eve
 * another. It leaves one Calculus and one Chemistry question open, so tom's lists hold exactly
 * Moles pending and Fractions answered. The test then signs in as the student to find the answer.
 * It ends by destroying a home screen while its tutor check is still running.
 */
package us.norsanix.microtutor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import us.norsanix.microtutor.model.Question;
import us.norsanix.microtutor.util.ClientController;

public class TutorWorkTest extends AppTestSupport {

    @Test
    public void tutorModeListsAnswerAndRestart() throws Exception {
        String ann = registerOnServer("annlee", "secret123", "false", "[]");
        String tom = registerOnServer("tomtutor", "secret123", "true", "[\"Algebra\",\"Chemistry\"]");
        String eve = registerOnServer("evetutor", "secret123", "true", "[\"Algebra\"]");
        // Ann asks the question, and tom answers it at once.
        postAnswer(tom, postQuestion(ann, "Fractions", "Algebra", "Add 1/2 and 1/3"), "Algebra", "5/6");
        // Eve answers this one, so it shows in neither of tom's lists.
        postAnswer(eve, postQuestion(ann, "Exponents", "Algebra", "What is 2^5?"), "Algebra", "32");
        // Calculus is not one of tom's subjects, so this question stays out of his pending list.
        postQuestion(ann, "Limits", "Calculus", "Limit of 1/x at infinity?");
        postQuestion(ann, "Moles", "Chemistry", "How many moles in 18 g of water?");

        // Tutor mode for a tutor: the server's answer lists the subjects and switches the lists.
        UserHomeActivity home = logIn("tomtutor", "secret123");
        ((TabLayout) home.findViewById(R.id.userHomeTabLayout)).getTabAt(2).select();
        settle();
        Switch tutorMode = (Switch) home.findViewById(R.id.tutorModeSwitch);
        press(tutorMode);
        // The first switch-on waits for the server's answer before tutor mode takes effect.
        waitUntil(() -> ClientController.getInstance().isTutorMode());
        LinearLayout subjects = (LinearLayout) home.findViewById(R.id.settingsTutorSubjects);
        assertEquals(View.VISIBLE, subjects.getVisibility());
        // Children 1 and 2 hold the subjects in the order tom registered them; index 0 is skipped.
        assertEquals("Algebra", ((TextView) subjects.getChildAt(1)).getText().toString());
        assertEquals("Chemistry", ((TextView) subjects.getChildAt(2)).getText().toString());
        assertFalse(ClientController.getInstance().getAppMenu().findItem(R.id.menu_add).isVisible());
        shadowOf(home).clickMenuItem(R.id.menu_refresh);
        settle();
        // Moles is the only pending question: Limits is outside tom's subjects, and both Algebra
        // questions are answered.
        assertEquals(Arrays.asList("Moles"), titles(ClientController.getTutorPending().toArray(new Question[0])));
        assertEquals(Arrays.asList("Fractions"), titles(ClientController.getTutorHistory().toArray(new Question[0])));
        // The tutor's own answers are labelled "Tutor: You!" instead of a username.
        assertTrue(((TextView) ((ListView) home.findViewById(R.id.userHistoryListView)).getChildAt(0)
                .findViewById(R.id.previewSummaryTextView)).getText().toString().contains("Tutor: You!"));

        // Off: student mode and the ask item again; on again it needs no server check.
        press(tutorMode);
        // Turning the switch off brings back student mode and the menu item for adding a question.
        assertFalse(ClientController.getInstance().isTutorMode());
        assertTrue(ClientController.getInstance().getAppMenu().findItem(R.id.menu_add).isVisible());
        press(tutorMode);
        // It is asserted right after press with no waiting, because switching on again needs no
        // server check.
        assertTrue(ClientController.getInstance().isTutorMode());

        // A pending card opens the answer form; its button shows the question without an answer part.
        ListView pending = (ListView) home.findViewById(R.id.userPendingListView);
        // The only pending row is Moles.
        assertTrue(pending.getChildAt(0).performClick());
        SubmitContentActivity answer = next(home, SubmitContentActivity.class);
        // For an answer, the subject spinner is hidden because the subject comes from the
        // question.
        assertEquals(View.GONE, answer.findViewById(R.id.submitContentSubjectsSpinner).getVisibility());
        click(answer, R.id.submitContentShowQuestionButton);
        QuestionDetailDialogActivity question = next(answer, QuestionDetailDialogActivity.class);
        assertEquals(View.GONE, question.findViewById(R.id.answerDetailsLayout).getVisibility());
        ImageView picture = (ImageView) question.findViewById(R.id.questionDetailImageView);
        waitUntil(() -> showsPicture(picture));

        // The answer: photo, title and explanation; uploaded and stored without payment.
        shadowOf(answer.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        installCamera(answer);
        click(answer, R.id.submitContentTakePicButton);
        // The photo bytes are kept so the uploaded file can be compared with them below.
        byte[] photo = takePhoto(answer);
        type(answer, R.id.submitContentTitleEditText, "Moles of water");
        type(answer, R.id.submitContentExplanationEditText, "18 g / 18 g per mol = 1 mol");
        click(answer, R.id.submitContentSubmitPicButton);
        home = next(answer, UserHomeActivity.class);
        // The toast reads the same for an answer as for a question.
        assertEquals("Question uploaded!", ShadowToast.getTextOfLatestToast());
        settle();
        // The new answer lists before the older Fractions one, and pending is now empty.
        assertEquals(Arrays.asList("Moles", "Fractions"), titles(ClientController.getTutorHistory().toArray(new Question[0])));
        assertEquals(0, ClientController.getTutorPending().size());
        Question answered = ClientController.getTutorHistory().get(0);
        // The stored file under the answer's bucket key must equal the photo byte for byte.
        assertArrayEquals(photo, Files.readAllBytes(
                new File(buckets, ClientController.PICTURE_BUCKET + "/" + answered.getAnswer().getBucketKey()).toPath()));

        // Kept across a restart: tutor mode, the tutor flag and the tutor's subjects.
        endProcess();
        home = next(startSplash(), UserHomeActivity.class);
        assertTrue(ClientController.getInstance().isTutorMode());
        assertTrue(ClientController.getInstance().getIsTutor());
        assertEquals(Arrays.asList("Algebra", "Chemistry"), ClientController.getTutorSubjects());

        // Back in student mode, the tutor is still a tutor after a restart.
        ((TabLayout) home.findViewById(R.id.userHomeTabLayout)).getTabAt(2).select();
        settle();
        // Switches tutor mode off before the restart, so the next start resumes in student mode.
        press((Switch) home.findViewById(R.id.tutorModeSwitch));
        endProcess();
        home = next(startSplash(), UserHomeActivity.class);
        assertFalse(ClientController.getInstance().isTutorMode());
        assertTrue(ClientController.getInstance().getIsTutor());

        // After the tutor logs out, the student finds the answer, with the tutor's name, picture
        // and explanation.
        shadowOf(home).clickMenuItem(R.id.menu_logout);
        UserHomeActivity student = signIn(next(home, UserLoginActivity.class), "annlee", "secret123");
        // Signing in as the student clears the tutor's subjects.
        assertTrue(ClientController.getTutorSubjects().isEmpty());
        View row = ((ListView) student.findViewById(R.id.userHistoryListView)).getChildAt(0);
        // The student's top history row is the Chemistry answer, credited to tomtutor by name.
        assertTrue(((TextView) row.findViewById(R.id.previewSummaryTextView)).getText().toString()
                .matches("Subject: Chemistry\n.*\nTutor: tomtutor\n.*"));
        assertTrue(row.findViewById(R.id.previewClickableLayout).performClick());
        QuestionDetailDialogActivity detail = next(student, QuestionDetailDialogActivity.class);
        assertEquals("18 g / 18 g per mol = 1 mol",
                ((TextView) detail.findViewById(R.id.answerDetailExplanationTextView)).getText().toString());
        ImageView answerPicture = (ImageView) detail.findViewById(R.id.answerDetailImageView);
        waitUntil(() -> showsPicture(answerPicture) && answerPicture.getVisibility() == View.VISIBLE);

        // The student is no tutor: tutor mode asks the server and opens the sign-up.
        ((TabLayout) student.findViewById(R.id.userHomeTabLayout)).getTabAt(2).select();
        settle();
        // The student is no tutor, so turning on the switch opens the sign-up screen once the
        // server has been asked.
        press((Switch) student.findViewById(R.id.tutorModeSwitch));
        next(student, TutorSignUpDialogActivity.class);

        // Home closed while that check runs: its answer is dropped and nothing opens.
        ActivityController<UserHomeActivity> closed = Robolectric.buildActivity(UserHomeActivity.class).setup();
        ((TabLayout) closed.get().findViewById(R.id.userHomeTabLayout)).getTabAt(2).select();
        settle();
        Switch closedSwitch = (Switch) closed.get().findViewById(R.id.tutorModeSwitch);
        closedSwitch.setPressed(true);
        closedSwitch.performClick();
        closed.pause().stop().destroy();
        settle();
        // The check's late answer started no activity.
        assertNull(shadowOf(closed.get().getApplication()).getNextStartedActivity());
    }

    /** Plays the user's touch on the tutor mode switch. */
    private static void press(Switch tutorMode) {
        tutorMode.setPressed(true);
        tutorMode.performClick();
        tutorMode.setPressed(false);
        // Settling lets any mode change and its main-thread updates finish before the caller
        // asserts.
        settle();
    }

    /**
     * Varargs lets callers pass the arrays from toArray directly. The titles keep the list's
     * order.
     */
    private static java.util.List<String> titles(Question... questions) {
        java.util.List<String> titles = new java.util.ArrayList<>();
        for (Question question : questions) {
            titles.add(question.getTitle());
        }
        return titles;
    }
}
