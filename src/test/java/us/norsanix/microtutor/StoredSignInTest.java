package us.norsanix.microtutor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import server.MicrotutorControllerService;
import us.norsanix.microtutor.util.ClientController;
import us.norsanix.microtutor.util.Credentials;

public class StoredSignInTest extends AppTestSupport {

    @Test
    public void startUsesTheStoredSignInAndSavedState() throws Exception {
        String token = registerOnServer("annlee", "secret123", "true", "[\"Algebra\",\"Chemistry\"]");
        MicrotutorControllerService.setChargesPaid(true);
        serverCall(token, "chargeCard", "tok_1", "1250", "true");
        logIn("annlee", "secret123");
        ClientController controller = ClientController.getInstance();
        ClientController.getTutorSubjects().addAll(Arrays.asList("Algebra", "Chemistry"));
        controller.setIsTutor(true);
        controller.setIsTutorMode(true);
        String loggedIn = controller.getCredentials().getAuthToken();

        // A token the server still accepts: after the customer lookup, home opens, and the saved
        // tutor mode, tutor subjects and credentials come back.
        endProcess();
        next(startSplash(), UserHomeActivity.class);
        controller = ClientController.getInstance();
        assertEquals(loggedIn, controller.getCredentials().getAuthToken());
        assertTrue(controller.getCredentials().getStripeCustomerId().startsWith("cus_"));
        assertTrue(controller.isTutorMode());
        assertTrue(controller.getIsTutor());
        assertEquals(Arrays.asList("Algebra", "Chemistry"), ClientController.getTutorSubjects());

        // An expired token: login, with no call to the server, so the token is not cleared.
        controller.getCredentials().setAuthTokenExpireTime(System.currentTimeMillis() - 1);
        controller.save();
        endProcess();
        next(startSplash(), UserLoginActivity.class);
        assertEquals(loggedIn, ClientController.getInstance().getCredentials().getAuthToken());

        // A token the server refuses is cleared, and login opens.
        Credentials credentials = ClientController.getInstance().getCredentials();
        credentials.setAuthToken("refused");
        credentials.updateAuthTokenExpireTime();
        ClientController.getInstance().save();
        endProcess();
        next(startSplash(), UserLoginActivity.class);
        assertNull(ClientController.getInstance().getCredentials().getAuthToken());
        assertEquals(0L, ClientController.getInstance().getCredentials().getAuthTokenExpireTime());
    }
}
