/*
 * Covers the splash start path. With no network, a dialog offers the network settings; both of its
 * answers end at login, and the subject prices are loaded on the way. The active network is set to
 * null on the connectivity shadow and restored before the last start, so the three starts depend
 * on the order of these steps.
 */
package us.norsanix.microtutor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import us.norsanix.microtutor.util.ClientController;

public class StartTest extends AppTestSupport {

    @Test
    public void startLoadsSubjectsChecksNetworkAndOpensLogin() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
        // Keeps the real network so it can be restored later. A null active network is what the
        // splash reacts to with the dialog.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        // No network: the dialog shows, and No goes on to login.
        SplashActivity splash = startSplash();
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        // The negative button skips the settings and still goes on to login.
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
        next(splash, UserLoginActivity.class);

        // Yes opens the network settings; back from them the start goes on to login.
        ShadowDialog.reset();
        // Built directly rather than through startSplash so that the controller is at hand for the
        // pause and resume below.
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        // Lets 1.5 s of posted main-thread work run before waiting for the dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS,
                shadowOf(controller.get()).getNextStartedActivity().getAction());
        // Pausing and resuming plays the return from the settings screen. With the network still
        // off, a toast warns and the start carries on.
        controller.pause().resume();
        assertEquals("Sorry, app will have limited functionality without network connectivity.",
                ShadowToast.getTextOfLatestToast());
        next(controller.get(), UserLoginActivity.class);

        // The subjects and their prices came from the subject bucket.
        assertEquals(12.5, ClientController.getSubjectPriceMap().getSubjectPrice("Algebra"), 0.001);
        assertEquals(4.0, ClientController.getSubjectPriceMap().getSubjectPrice("Earth Science"), 0.001);
        // Exactly six subjects are loaded; the tutor sign-up test expects the same count of
        // checkboxes.
        assertEquals(6, ClientController.getSubjectPriceMap().getSubjects().size());

        // With the network on and no stored sign-in, the start goes straight to login.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        ShadowDialog.reset();
        next(startSplash(), UserLoginActivity.class);
        // With a network, no dialog is ever raised.
        assertNull(ShadowDialog.getLatestDialog());
    }
}
