/*
 * Runs the login screen through its cases in one session. A missing username, a wrong password, an
 * unknown user and a server whose data can't be read each show their error. A password reset is
 * then requested, and its send button stays disabled for thirty seconds. A correct sign-in stores
 * a token that matches the saved credentials file; logout clears the token, the file and the saved
 * state, and a second sign-in in the same run succeeds.
 */
package us.norsanix.microtutor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import server.MicrotutorControllerService;
import us.norsanix.microtutor.util.ClientController;
import us.norsanix.microtutor.util.Credentials;

public class LoginTest extends AppTestSupport {

    @Test
    public void loginShowsErrorsResetsPasswordLogsInAndOut() throws Exception {
        registerOnServer("annlee", "secret123", "false", "[]");
        UserLoginActivity login = next(startSplash(), UserLoginActivity.class);
        TextView error = (TextView) login.findViewById(R.id.loginErrorTextView);

        // An empty username is marked and nothing is sent.
        click(login, R.id.loginSignInRegisterButton);
        assertEquals(login.getString(R.string.error_field_required),
                ((TextView) login.findViewById(R.id.loginUsernameAutoCompleteTextView)).getError().toString());
        assertEquals(View.GONE, error.getVisibility());

        // A wrong password or an unknown user: bad credentials.
        submitLogin(login, "annlee", "wrong1234");
        waitUntil(() -> error.getVisibility() == View.VISIBLE);
        assertEquals(login.getString(R.string.login_bad_credentials), error.getText().toString());
        // Clearing the message first makes the next wait end only on the new reply, since the same
        // text would otherwise already be shown.
        error.setText("");
        submitLogin(login, "nobody", "secret123");
        waitUntil(() -> error.getText().length() > 0);
        assertEquals(login.getString(R.string.login_bad_credentials), error.getText().toString());

        // A server that can't read its data answers 500: the server error shows.
        String serverDir = System.getProperty(MicrotutorControllerService.DATA_DIR_PROPERTY);
        // A directory named db.json in a fresh data folder leaves the server unable to read its
        // data; the original folder is put back once the error has been seen.
        File broken = folder.newFolder("broken");
        assertTrue(new File(broken, "db.json").mkdir());
        System.setProperty(MicrotutorControllerService.DATA_DIR_PROPERTY, broken.getPath());
        error.setText("");
        submitLogin(login, "annlee", "secret123");
        waitUntil(() -> error.getText().length() > 0);
        assertEquals(login.getString(R.string.server_error), error.getText().toString());
        System.setProperty(MicrotutorControllerService.DATA_DIR_PROPERTY, serverDir);

        // Forgot password: the field shows, the lowercased email's account gets a reset.
        clickText(login, "Forgot password?");
        assertEquals(View.VISIBLE, login.findViewById(R.id.forgotPasswordLayout).getVisibility());
        type(login, R.id.forgotPasswordField, "AnnLee@Example.com");
        click(login, R.id.forgotPasswordBtn);
        View send = login.findViewById(R.id.forgotPasswordBtn);
        assertFalse(send.isEnabled());
        waitUntil(() -> "Reset password request sent!".equals(ShadowToast.getTextOfLatestToast()));
        JSONObject db = new JSONObject(new String(Files.readAllBytes(new File(serverDir, "db.json").toPath())));
        assertTrue(db.getJSONObject("users").getJSONObject("annlee").has("resetRequestedAt"));
        // The button is still disabled at 29 seconds and enabled after one more, so it unlocks 30
        // seconds after the click on the looper's clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertFalse(send.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(send.isEnabled());

        // The right password stores the token with its expiry and opens home.
        UserHomeActivity home = signIn(login, "annlee", "secret123");
        Credentials credentials = ClientController.getInstance().getCredentials();
        assertFalse(credentials.isAuthTokenExpired());
        assertEquals(credentials.getAuthToken(), Credentials.getCredentialsFromFile().getAuthToken());

        // Log out: credentials closed, token file and saved state gone, tutor mode off, login shown.
        ClientController.getInstance().save();
        File stateFile = new File(home.getCacheDir(), "state.mt");
        assertTrue(stateFile.exists());
        shadowOf(home).clickMenuItem(R.id.menu_logout);
        UserLoginActivity again = next(home, UserLoginActivity.class);
        assertTrue(home.isFinishing());
        assertTrue(credentials.isAuthTokenExpired());
        assertNull(Credentials.getCredentialsFromFile());
        assertFalse(stateFile.exists());
        assertFalse(ClientController.getInstance().isTutorMode());

        // Logging in again in the same run works.
        signIn(again, "annlee", "secret123");
        assertFalse(ClientController.getInstance().getCredentials().isAuthTokenExpired());
    }

    /**
     * Fills both fields and presses the button without waiting for a reply; callers wait on the
     * error text.
     */
    private static void submitLogin(UserLoginActivity login, String username, String password) {
        type(login, R.id.loginUsernameAutoCompleteTextView, username);
        type(login, R.id.loginPasswordEditText, password);
        click(login, R.id.loginSignInRegisterButton);
    }
}
