/*
 * Walks one student through asking two questions. A new account signs in, opens the ask screen
 * from the menu, picks a subject, grants the camera permission, takes and rotates a photo, and
 * submits after two rejected forms. The first payment is refused without card data and then left
 * unpaid by the server replacement; it is finally paid with the card saved, and the photo's upload
 * and the pending question are checked. The second question then goes through on the saved card
 * with no card input.
 */
package us.norsanix.microtutor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import server.MicrotutorControllerService;
import us.norsanix.microtutor.model.Question;
import us.norsanix.microtutor.util.ClientController;

public class AskAndPayTest extends AppTestSupport {

    @Test
    public void askPayUploadAndPayAgainWithTheSavedCard() throws Exception {
        // The account is made directly on the server as a student with an empty subject list, so
        // only the login goes through the screens.
        registerOnServer("annlee", "secret123", "false", "[]");
        UserHomeActivity home = logIn("annlee", "secret123");

        // Home: the three tabs, and the ask item in student mode.
        TabLayout tabs = (TabLayout) home.findViewById(R.id.userHomeTabLayout);
        assertEquals("Answered", tabs.getTabAt(0).getText());
        assertEquals("Pending", tabs.getTabAt(1).getText());
        assertEquals("Settings", tabs.getTabAt(2).getText());
        assertTrue(ClientController.getInstance().getAppMenu().findItem(R.id.menu_add).isVisible());
        shadowOf(home).clickMenuItem(R.id.menu_add);
        SubmitContentActivity submit = next(home, SubmitContentActivity.class);

        // Each subject of the subject file, with its price.
        Spinner spinner = (Spinner) submit.findViewById(R.id.submitContentSubjectsSpinner);
        // Six rows match the subject file copied into the bucket folder before each test;
        // selecting position 2 makes the question bill at the Chemistry price of $15.00.
        assertEquals(6, spinner.getAdapter().getCount());
        assertEquals("Algebra - $12.50", rowText(spinner.getAdapter(), 0, R.id.spinner_item));
        assertEquals("Chemistry - $15.00", rowText(spinner.getAdapter(), 2, R.id.spinner_item));
        spinner.setSelection(2);

        // The camera asks for its permission first; granted, the photo is taken and previewed.
        click(submit, R.id.submitContentTakePicButton);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA},
                shadowOf(submit).getLastRequestedPermission().requestedPermissions);
        // The permission request shows up as a started activity with the request-permissions
        // action, which confirms that a request was made rather than the camera being opened.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS,
                shadowOf(submit.getApplication()).getNextStartedActivity().getAction());
        // Granting the permission and registering a camera that resolves the capture intent both
        // come before the callback, which is delivered by hand with the activity's own request
        // code.
        shadowOf(submit.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        installCamera(submit);
        submit.onRequestPermissionsResult(SubmitContentActivity.MY_PERMISSIONS_REQUEST_CAMERA,
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        // The returned bytes are kept so they can be compared byte for byte with the uploaded
        // file.
        byte[] photo = takePhoto(submit);
        ImageView preview = (ImageView) submit.findViewById(R.id.submitContentPreviewImageView);
        assertNotNull(preview.getDrawable());
        assertEquals(View.VISIBLE, submit.findViewById(R.id.submitContentSubmitPicButton).getVisibility());
        click(submit, R.id.submitContentRotatePicButton);
        assertEquals(90f, preview.getRotation(), 0f);

        // A short title or an empty explanation is marked and nothing is sent.
        type(submit, R.id.submitContentTitleEditText, "Fe?");
        type(submit, R.id.submitContentExplanationEditText, "How do I balance it?");
        click(submit, R.id.submitContentSubmitPicButton);
        assertEquals(submit.getString(R.string.summaryTitleEmptySubmitQuestion), errorOf(submit, R.id.submitContentTitleEditText));
        type(submit, R.id.submitContentTitleEditText, "Balancing equations");
        type(submit, R.id.submitContentExplanationEditText, "");
        click(submit, R.id.submitContentSubmitPicButton);
        assertEquals(submit.getString(R.string.summaryEmptySubmitQuestion), errorOf(submit, R.id.submitContentExplanationEditText));
        type(submit, R.id.submitContentExplanationEditText, "How do I balance Fe + O2?");
        click(submit, R.id.submitContentSubmitPicButton);
        PaymentActivity payment = next(submit, PaymentActivity.class);

        // The bill: the item's type, title, subject and price, and the total.
        ListView bill = (ListView) payment.findViewById(R.id.itemizedBillListView);
        assertEquals("Question", rowText(bill.getAdapter(), 0, R.id.billItemType));
        assertEquals("Balancing equations", rowText(bill.getAdapter(), 0, R.id.billItemQuestionTitle));
        assertEquals("Chemistry", rowText(bill.getAdapter(), 0, R.id.billItemQuestionSubject));
        assertEquals("$15.00", rowText(bill.getAdapter(), 0, R.id.billItemQuestionPrice));
        assertEquals("$15.00", ((TextView) payment.findViewById(R.id.paymentTotalValueTextView)).getText().toString());
        // On this first payment the saved-card switch is disabled, because no card has been saved
        // for this user yet.
        assertFalse(payment.findViewById(R.id.useSavedCardSwitch).isEnabled());

        // No card: refused on the spot. A card the billing side leaves unpaid: the card input returns.
        click(payment, R.id.paymentButton);
        assertEquals("Invalid card data!", ShadowToast.getTextOfLatestToast());
        enterCard(payment);
        click(payment, R.id.paymentButton);
        // Charges stay unpaid because each test starts with setChargesPaid(false), so the activity
        // reports an incomplete charge and stays open.
        waitUntil(() -> payment.getString(R.string.payment_charge_incomplete).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(payment.isFinishing());
        assertEquals(View.VISIBLE, payment.findViewById(R.id.cardInputLayout).getVisibility());

        // Paid, with the card saved: the photo is uploaded under its key and the question stored.
        MicrotutorControllerService.setChargesPaid(true);
        // The check box is toggled before paying so the card is kept for the next question.
        click(payment, R.id.saveCustomerCardCheckbox);
        click(payment, R.id.paymentButton);
        waitUntil(payment::isFinishing);
        // The finished payment's result is delivered to the submit screen, which then opens home.
        returnResult(submit, payment);
        home = next(submit, UserHomeActivity.class);
        assertEquals("Question uploaded!", ShadowToast.getTextOfLatestToast());
        // settle lets background work such as the upload finish before the lists are read.
        settle();
        List<Question> pending = ClientController.getStudentPending();
        assertEquals(1, pending.size());
        assertEquals("Chemistry", pending.get(0).getSubject());
        // The uploaded file is found by appending the question's bucket key to the picture bucket
        // name, and it must hold exactly the bytes the camera wrote.
        File uploaded = new File(buckets, ClientController.PICTURE_BUCKET + pending.get(0).getBucketKey());
        assertArrayEquals(photo, Files.readAllBytes(uploaded.toPath()));
        // Other users read the key, so it must not carry the auth token.
        assertFalse(pending.get(0).getBucketKey().contains(ClientController.getInstance().getCredentials().getAuthToken()));

        // The customer lookup found the saved card, and the next question is paid with it.
        assertTrue(ClientController.getInstance().getCredentials().getStripeCustomerId().startsWith("cus_"));
        shadowOf(home).clickMenuItem(R.id.menu_add);
        submit = next(home, SubmitContentActivity.class);
        // The camera permission was already granted and the camera already registered, so the
        // click leads straight to the capture intent that takePhoto reads.
        click(submit, R.id.submitContentTakePicButton);
        takePhoto(submit);
        type(submit, R.id.submitContentTitleEditText, "Slope of a line");
        type(submit, R.id.submitContentExplanationEditText, "What is the slope of y = 3x + 2?");
        click(submit, R.id.submitContentSubmitPicButton);
        PaymentActivity second = next(submit, PaymentActivity.class);
        assertTrue(((android.widget.Switch) second.findViewById(R.id.useSavedCardSwitch)).isChecked());
        assertEquals(View.GONE, second.findViewById(R.id.cardInputLayout).getVisibility());
        // No card is typed; the payment goes through on the saved card alone.
        click(second, R.id.paymentButton);
        waitUntil(second::isFinishing);
        returnResult(submit, second);
        next(submit, UserHomeActivity.class);
        settle();
        assertEquals(2, ClientController.getStudentPending().size());
        // The newest question comes first in the pending list.
        assertEquals("Slope of a line", ClientController.getStudentPending().get(0).getTitle());
    }

    /**
     * Relies on the card widget's first three children being the number, expiry and security code
     * fields, in that order.
     */
    private static void enterCard(PaymentActivity payment) {
        ViewGroup card = (ViewGroup) payment.findViewById(R.id.cardInputWidget);
        ((TextView) card.getChildAt(0)).setText("4242 4242 4242 4242");
        ((TextView) card.getChildAt(1)).setText("12/39");
        ((TextView) card.getChildAt(2)).setText("123");
    }

    /**
     * Builds a fresh row for the position, with no view to reuse and no parent, and reads one of
     * its text views.
     */
    private static String rowText(Adapter adapter, int position, int id) {
        View row = adapter.getView(position, null, null);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Returns null when no error is set, so a missing error fails the comparison instead of
     * throwing.
     */
    private static String errorOf(Activity activity, int id) {
        CharSequence error = ((TextView) activity.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }
}
