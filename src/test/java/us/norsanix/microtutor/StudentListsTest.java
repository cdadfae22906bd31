/*
 * Exercises the student side of the home screen against the test server and the picture bucket
 * directory: the pending and answered lists, the question detail with its pictures, rotation and
 * zoom, posting a rating, and refreshes with and without a network. Two questions are seeded and
 * only one is answered, so each list starts with exactly one row. Later steps reuse the same home
 * activity and rows, so they depend on the earlier ones. The race check then adds a third question
 * whose picture file is a truncated deflate stream written straight into the bucket directory.
 */
package us.norsanix.microtutor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.zip.Deflater;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import us.norsanix.microtutor.util.ClientController;

public class StudentListsTest extends AppTestSupport {

    @Test
    public void listsShowQuestionsDetailShowsPicturesAndAnswersAreRated() throws Exception {
        String student = registerOnServer("annlee", "secret123", "false", "[]");
        String tutor = registerOnServer("tomtutor", "secret123", "true", "[\"Algebra\",\"Chemistry\"]");
        // The value returned for the question is what postAnswer uses to attach the tutor's answer
        // to it.
        String answered = postQuestion(student, "Linear equations", "Algebra", "Solve 2x + 3 = 7");
        postQuestion(student, "Moles", "Chemistry", "How many moles in 18 g of water?");
        postAnswer(tutor, answered, "Algebra", "Subtract 3, then divide by 2: x = 2");

        UserHomeActivity home = logIn("annlee", "secret123");

        // Pending: the unanswered question with its subject and date. Answered: tutor, dates, rating 3.
        ListView pending = (ListView) home.findViewById(R.id.userPendingListView);
        assertEquals(1, pending.getAdapter().getCount());
        // An adapter view built on its own is enough to read the pending row's text.
        View pendingRow = pending.getAdapter().getView(0, null, pending);
        assertEquals("Moles", text(pendingRow, R.id.previewTitleTextView));
        // The date part is two digits, two digits and a four-digit year, followed by the rest of
        // the line.
        assertTrue(text(pendingRow, R.id.previewSummaryTextView).matches("Subject: Chemistry\nAsked: \\d\\d-\\d\\d-\\d{4} .*"));
        ListView history = (ListView) home.findViewById(R.id.userHistoryListView);
        assertEquals(1, history.getAdapter().getCount());
        // The laid-out child is used here instead of a fresh adapter view, because later steps tap
        // and rate this very row.
        View row = history.getChildAt(0);
        assertEquals("Linear equations", text(row, R.id.previewTitleTextView));
        assertTrue(text(row, R.id.previewSummaryTextView).matches("Subject: Algebra\nAsked: .*\nTutor: tomtutor\nAnswered: .*"));
        assertEquals(3f, ((RatingBar) row.findViewById(R.id.previewRatingBar)).getRating(), 0f);

        // The detail: both pictures from the bucket, both explanations; rotate and zoom.
        QuestionDetailDialogActivity detail = openDetail(home, row);
        assertEquals("Solve 2x + 3 = 7", text(detail.getWindow().getDecorView(), R.id.questionDetailExplanationTextView));
        assertEquals("Subtract 3, then divide by 2: x = 2",
                text(detail.getWindow().getDecorView(), R.id.answerDetailExplanationTextView));
        ImageView answerImage = (ImageView) detail.findViewById(R.id.answerDetailImageView);
        // The answer picture loads after the detail opens, so the test waits for it before
        // rotating.
        waitUntil(() -> showsPicture(answerImage));
        // The two Rotate buttons are told apart by index: the first turns the question picture and
        // the second the answer picture, each by 90 degrees.
        clickText(detail, "Rotate", 0);
        clickText(detail, "Rotate", 1);
        assertEquals(90f, detail.findViewById(R.id.questionDetailImageView).getRotation(), 0f);
        assertEquals(90f, answerImage.getRotation(), 0f);
        click(detail, R.id.questionDetailZoomAnswer);
        View zoomed = detail.findViewById(R.id.zoomedImage);
        assertEquals(View.VISIBLE, zoomed.getVisibility());
        assertNotNull(((ImageView) zoomed).getDrawable());
        click(detail, R.id.questionDetailRotateZoom);
        assertEquals(90f, zoomed.getRotation(), 0f);
        click(detail, R.id.questionDetailLeaveZoom);
        // Idling one second lets the posted leave-zoom work finish, and only then are the zoomed
        // view hidden and the answer picture fully opaque again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, zoomed.getVisibility());
        assertEquals(1f, answerImage.getAlpha(), 0f);

        // Opened again, the pictures come from the item cache; also after logging out and in.
        openDetail(home, row);
        shadowOf(home).clickMenuItem(R.id.menu_logout);
        // Logging out returns to login; signing in again yields a new home whose history row
        // replaces the old one.
        home = signIn(next(home, UserLoginActivity.class), "annlee", "secret123");
        row = ((ListView) home.findViewById(R.id.userHistoryListView)).getChildAt(0);
        openDetail(home, row);

        // A rating set by the user is posted and, after a refresh, shown from the server.
        rate(row, 5);
        // The toast appears once the server accepts the rating, so the test waits for it.
        waitUntil(() -> "Rating posted!".equals(ShadowToast.getTextOfLatestToast()));
        shadowOf(home).clickMenuItem(R.id.menu_refresh);
        settle();
        // After the refresh, the cached history holds the server's rating of five, not only the
        // bar's local value.
        assertEquals(5, ClientController.getStudentHistory().get(0).getAnswer().getRating());
        View refreshed = ((ListView) home.findViewById(R.id.userHistoryListView)).getChildAt(0);
        assertEquals(5f, ((RatingBar) refreshed.findViewById(R.id.previewRatingBar)).getRating(), 0f);

        // Refresh with no network says so and leaves both lists empty; with the network back it fills them.
        ConnectivityManager connectivity = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // Removing the active network makes the next refresh fail before it reaches the server.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        shadowOf(home).clickMenuItem(R.id.menu_refresh);
        settle();
        assertEquals("Your device is not connected to a network! Cannot proceed!", ShadowToast.getTextOfLatestToast());
        assertEquals(0, ClientController.getStudentHistory().size() + ClientController.getStudentPending().size());
        shadowOf(connectivity).setActiveNetworkInfo(network);
        shadowOf(home).clickMenuItem(R.id.menu_refresh);
        settle();
        assertEquals(1, ((ListView) home.findViewById(R.id.userPendingListView)).getAdapter().getCount());
        refreshed = ((ListView) home.findViewById(R.id.userHistoryListView)).getChildAt(0);
        assertNotNull(refreshed);

        // Two quick refreshes: the lists change only on the main thread, and hold each row once.
        Deflater deflater = new Deflater();
        deflater.setInput(new byte[4096]);
        deflater.finish();
        byte[] zipped = new byte[64];
        int length = deflater.deflate(zipped);
        File cut = new File(buckets, ClientController.PICTURE_BUCKET + "/cut/short.z");
        // The cut subfolder does not exist yet inside the bucket, so it is created before the
        // write.
        cut.getParentFile().mkdirs();
        Files.write(cut.toPath(), Arrays.copyOf(zipped, length / 2));
        // This overload takes the picture key first, which points the new question at the
        // truncated file.
        postQuestion(student, "/cut/short.z", "Cut short", "Chemistry", "Half a picture");
        // Two refreshes back to back, both started before either finishes.
        shadowOf(home).clickMenuItem(R.id.menu_refresh);
        shadowOf(home).clickMenuItem(R.id.menu_refresh);
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Polls every 10 ms until the AsyncTask pool has been idle for five checks in a row; a
        // single idle check could fall between two tasks. It gives up after 3000 polls, about 30
        // s.
        for (int i = 0, quiet = 0; quiet < 5; i++) {
            assertTrue("timed out", i < 3000);
            Thread.sleep(10);
            quiet = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() ? quiet + 1 : 0;
        }
        ListView pendingList = (ListView) home.findViewById(R.id.userPendingListView);
        ListView historyList = (ListView) home.findViewById(R.id.userHistoryListView);
        // The background work is done, but its results still wait as main-thread work, so both
        // lists are empty at this point.
        assertEquals(0, pendingList.getAdapter().getCount() + historyList.getAdapter().getCount());
        settle();
        // After settling there are two pending rows, Moles and the new one, and one answered row.
        // The two refreshes did not double any row.
        assertEquals(2, pendingList.getAdapter().getCount());
        assertEquals(1, historyList.getAdapter().getCount());

        // Its picture is a compressed stream cut short: no picture shows, and zooming it is harmless.
        assertTrue(pendingList.getChildAt(0).performClick());
        QuestionDetailDialogActivity cutShort = next(home, QuestionDetailDialogActivity.class);
        // The progress bar disappears once loading has ended, even when no picture could be read.
        waitUntil(() -> cutShort.findViewById(R.id.questionDetailLoadingProgressBar).getVisibility() == View.GONE);
        assertFalse(showsPicture((ImageView) cutShort.findViewById(R.id.questionDetailImageView)));
        click(cutShort, R.id.questionDetailZoomQuestion);
        assertEquals(View.VISIBLE, cutShort.findViewById(R.id.zoomedImage).getVisibility());

        // A rating the server refuses, for a token it no longer accepts, says so.
        ClientController.getInstance().getCredentials().setAuthToken("revoked");
        rate(historyList.getChildAt(0), 2);
        waitUntil(() -> "Rating failed to post! Try logging out and back in!".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Taps the card and waits until the detail shows the question's picture. */
    private static QuestionDetailDialogActivity openDetail(UserHomeActivity home, View row) {
        // The card must be tappable, and it opens the detail screen.
        assertTrue(row.findViewById(R.id.previewClickableLayout).performClick());
        QuestionDetailDialogActivity detail = next(home, QuestionDetailDialogActivity.class);
        ImageView picture = (ImageView) detail.findViewById(R.id.questionDetailImageView);
        waitUntil(() -> showsPicture(picture) && picture.getVisibility() == View.VISIBLE);
        return detail;
    }

    /** Plays the user's touch on the rating bar, at the given star. */
    private static void rate(View row, int stars) {
        RatingBar bar = (RatingBar) row.findViewById(R.id.previewRatingBar);
        // x is the centre of the chosen star inside the padded track. For example, with a 100-px
        // content width and 5 stars, stars = 5 gives 100 × 4.5 / 5 = 90 px past the left padding.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight())
                * (stars - 0.5f) / bar.getNumStars();
        long now = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart at mid-height form a real touch, so the bar reports a
        // change from the user instead of a value set by code.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
        // Runs the main-thread work the rating change posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads the text of the TextView with that id under root.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
