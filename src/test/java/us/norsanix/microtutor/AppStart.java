/*
 * Boots the app under Robolectric from SplashActivity and prints to standard output what it
 * reaches: the text of the next started activity's views, or of a dialog shown over the splash
 * screen, followed by each loaded subject with its formatted price. The main looper is advanced by
 * hand, and short real sleeps give background threads time to finish work whose results they post
 * back to it.
 */
package us.norsanix.microtutor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import us.norsanix.microtutor.util.ClientController;

/**
 * The host's part of starting the app: starts SplashActivity, lets its fade-in end, idles the main
 * thread until the app opens its next screen (or a dialog), then prints that screen and the
 * subjects the app loaded. Run it with the README's start command; it is not part of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws InterruptedException {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Advancing the main looper's clock by 1.5 seconds runs whatever the splash posted with a
        // delay up to that point.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        Intent next = null;
        // At most 500 rounds of a 10 ms sleep, about five seconds of real time; the loop stops as
        // soon as an activity has been started or any dialog exists.
        for (int i = 0; i < 500 && next == null && ShadowDialog.getLatestDialog() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(splash).getNextStartedActivity();
        }
        StringBuilder screen = new StringBuilder();
        if (next != null) {
            Activity opened = Robolectric.buildActivity(
                    (Class<? extends Activity>) classOf(next), next).setup().get();
            screen.append("Screen: ").append(opened.getClass().getSimpleName()).append('\n');
            describe(opened.getWindow().getDecorView(), screen);
        } else if (ShadowDialog.getLatestDialog() != null) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            screen.append("Dialog over ").append(splash.getClass().getSimpleName()).append('\n');
            describe(dialog.getWindow().getDecorView(), screen);
        }
        screen.append("Subjects loaded:");
        // Each entry prints as the subject name, its price passed through convertToCurrencyFormat,
        // and a semicolon.
        for (String subject : ClientController.getSubjectPriceMap().getSubjects()) {
            screen.append(' ').append(subject).append(' ').append(ClientController.convertToCurrencyFormat(
                    ClientController.getSubjectPriceMap().getSubjectPrice(subject))).append(';');
        }
        System.out.println(screen);
    }

    private static Class<?> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Walks the view tree depth first; an invisible or gone view is skipped together with all of
     * its children.
     */
    private static void describe(View view, StringBuilder screen) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty text shows the hint in parentheses instead, so a blank field with the hint
            // Password prints as (Password).
            String shown = text.getText().length() > 0 ? text.getText().toString() : "(" + text.getHint() + ")";
            screen.append("  ").append(view.getClass().getSimpleName()).append(": ").append(shown).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), screen);
            }
        }
    }
}
