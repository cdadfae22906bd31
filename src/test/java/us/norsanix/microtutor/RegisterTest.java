/*
 * Drives the registration screen end to end in Robolectric against the test server: the tutor
 * explanation dialog, the terms-of-service round trip, the form's own field checks, the server's
 * warnings for taken names and a successful sign-up. One UserRegister instance is reused for every
 * step. For that reason fill clears earlier error marks before each attempt, and assertMarked and
 * assertWarning each submit once and check that the screen stays put. The account is only created
 * at the end, so the earlier availability check still finds the name free.
 */
package us.norsanix.microtutor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import us.norsanix.microtutor.util.ClientController;
import us.norsanix.microtutor.util.Credentials;

public class RegisterTest extends AppTestSupport {

    @Test
    public void registerChecksFieldsTermsAndTakenNamesThenRegisters() throws Exception {
        registerOnServer("takenname", "password1", "false", "[]");
        // With no stored sign-in, a fresh start leads from the splash to login.
        UserLoginActivity login = next(startSplash(), UserLoginActivity.class);
        clickText(login, "Register");
        UserRegister register = next(login, UserRegister.class);

        // The tutor label explains what a tutor is.
        clickText(register, "What is a tutor?");
        AlertDialog explanation = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(explanation.isShowing());
        // The dialog's message view must hold exactly the explainTutorMsg string resource.
        assertEquals(register.getString(R.string.explainTutorMsg),
                ((TextView) explanation.findViewById(android.R.id.message)).getText().toString());
        // Dismissed so that the later clicks reach the register screen and not the dialog.
        explanation.dismiss();

        // The first submit asks for the terms; disagreeing registers nothing.
        fill(register, "Ann", "Lee", "annlee", "Ann@Example.com", "secret123", "secret123");
        click(register, R.id.registerSubmitImageButton);
        TermsOfServiceDialogActivity terms = next(register, TermsOfServiceDialogActivity.class);
        // The WebView must show the assets terms file byte for byte, decoded as UTF-8. The
        // relative path resolves against the directory the test runs in.
        assertEquals(new String(Files.readAllBytes(Paths.get("src/main/assets/terms.txt")), StandardCharsets.UTF_8),
                shadowOf((WebView) terms.findViewById(R.id.termsOfServiceWebView)).getLastLoadDataWithBaseURL().data);
        click(terms, R.id.tosDisagreeButton);
        // The disagree choice reaches UserRegister only once the terms screen's result is handed
        // back, and that result is what raises the toast below.
        returnResult(register, terms);
        assertEquals(register.getString(R.string.registerUserDisagreeToTerms), ShadowToast.getTextOfLatestToast());
        // Asking the server directly shows that nothing was created. The lowercased username and
        // email are still free.
        assertEquals("available", serverCall("register", "checkUsernameAndEmail", "annlee", "ann@example.com")
                .getString("result"));

        // Agreeing goes on with the form; each bad field is marked in the order the checks run.
        fill(register, "Ann", "Lee", "an", "Ann@Example.com", "secret123", "secret123");
        click(register, R.id.registerSubmitImageButton);
        terms = next(register, TermsOfServiceDialogActivity.class);
        click(terms, R.id.tosAgreeButton);
        returnResult(register, terms);
        assertMarked(register, R.id.registerUsernameEditText, R.string.credentialsUsernameInvalid);
        // The terms are not asked for again on these submits; each click goes straight to the
        // field checks.
        fill(register, "Ann", "Lee", "annlee", "ann@", "secret123", "secret123");
        assertMarked(register, R.id.registerEmailEditText, R.string.credentialsEmailInvalid);
        // A letters-only password is refused with the same message as the mismatched confirmation
        // below.
        fill(register, "Ann", "Lee", "annlee", "ann@example.com", "secretsecret", "secretsecret");
        assertMarked(register, R.id.registerPasswordEditText, R.string.error_invalid_password);
        // The confirmation differs by one character, and the mark lands on the password field, not
        // on the confirmation field.
        fill(register, "Ann", "Lee", "annlee", "ann@example.com", "secret123", "secret124");
        assertMarked(register, R.id.registerPasswordEditText, R.string.error_invalid_password);
        // Names like "Ann" and "Lee" pass, but the all-lowercase "lee" and the all-caps "ANN" are
        // refused.
        fill(register, "Ann", "lee", "annlee", "ann@example.com", "secret123", "secret123");
        assertMarked(register, R.id.registerLastNameEditText, R.string.credentialsNameInvalid);
        fill(register, "ANN", "Lee", "annlee", "ann@example.com", "secret123", "secret123");
        assertMarked(register, R.id.registerFirstNameEditText, R.string.credentialsNameInvalid);

        // Taken names get their warning.
        fill(register, "Ann", "Lee", "takenname", "ann@example.com", "secret123", "secret123");
        assertWarning(register, "Username taken! Please choose a different username.");
        fill(register, "Ann", "Lee", "annlee", "takenname@example.com", "secret123", "secret123");
        assertWarning(register, "Email is already in use! Please choose a different email.");
        fill(register, "Ann", "Lee", "takenname", "takenname@example.com", "secret123", "secret123");
        assertWarning(register, "Username and email are already taken! Please try again.");

        // Free ones register: the token is stored for 30 days and login opens.
        fill(register, "Ann", "Lee", "AnnLee", "Ann@Example.com", "secret123", "secret123");
        click(register, R.id.registerSubmitImageButton);
        next(register, UserLoginActivity.class);
        assertEquals("Registered!", ShadowToast.getTextOfLatestToast());
        Credentials credentials = ClientController.getInstance().getCredentials();
        assertEquals("annlee", credentials.getUsername());
        assertFalse(credentials.isAuthTokenExpired());
        // 29 days is 29 × 86,400,000 = 2,505,600,000 ms. It is a lower bound that leaves a day of
        // slack under the 30-day expiry.
        assertTrue(credentials.getAuthTokenExpireTime() > System.currentTimeMillis() + 29L * 86400000);
        // The token saved to file must match the token held in memory.
        assertEquals(credentials.getAuthToken(), Credentials.getCredentialsFromFile().getAuthToken());
        // One who registers here has not signed up as a tutor.
        assertFalse(serverCall(credentials.getAuthToken(), "checkIfTutor").getJSONObject("result")
                .getBoolean("isTutor"));

        // The sign-in outlives a restart, also once the app has saved its state.
        ClientController.getInstance().save();
        endProcess();
        // A fresh start with the stored token skips login and opens home directly.
        next(startSplash(), UserHomeActivity.class);
        assertEquals(credentials.getAuthToken(), ClientController.getInstance().getCredentials().getAuthToken());
    }

    /**
     * Types all six fields, then clears the error marks on five of them so that a later
     * assertMarked sees only the mark from its own submit. No assertion here reads the
     * confirmation field's error.
     */
    private static void fill(UserRegister register, String first, String last, String username,
                             String email, String password, String confirmation) {
        type(register, R.id.registerFirstNameEditText, first);
        type(register, R.id.registerLastNameEditText, last);
        type(register, R.id.registerUsernameEditText, username);
        type(register, R.id.registerEmailEditText, email);
        type(register, R.id.registerPasswordEditText, password);
        type(register, R.id.registerPasswordConfirmEditText, confirmation);
        for (int id : new int[]{R.id.registerFirstNameEditText, R.id.registerLastNameEditText,
                R.id.registerUsernameEditText, R.id.registerEmailEditText, R.id.registerPasswordEditText}) {
            ((TextView) register.findViewById(id)).setError(null);
        }
    }

    /** Submits; the field shows its error and nothing is sent. */
    private static void assertMarked(UserRegister register, int field, int error) {
        // A marked field must leave the submit button enabled and the form visible, which shows
        // that no request was started.
        click(register, R.id.registerSubmitImageButton);
        assertEquals(register.getString(error), ((TextView) register.findViewById(field)).getError().toString());
        assertTrue(register.findViewById(R.id.registerSubmitImageButton).isEnabled());
        assertEquals(View.VISIBLE, register.findViewById(R.id.registerFormLinearLayout).getVisibility());
    }

    /**
     * Submits, then waits for the server's answer to make the warning view visible, because the
     * availability check completes after the click returns.
     */
    private static void assertWarning(UserRegister register, String warning) {
        click(register, R.id.registerSubmitImageButton);
        TextView view = (TextView) register.findViewById(R.id.registerUserWarning);
        waitUntil(() -> view.getVisibility() == View.VISIBLE);
        assertEquals(warning, view.getText().toString());
        // No activity may have been queued, so the user stays on registration.
        assertNull(shadowOf(register.getApplication()).peekNextStartedActivity());
    }
}
