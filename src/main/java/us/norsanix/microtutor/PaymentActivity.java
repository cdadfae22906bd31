/*
 * Shows an itemized bill passed in through the launching intent, totals it, and charges that total
 * through a server call. The charge goes either to the user's saved Stripe customer or to a newly
 * entered card. onCreate fills the list and computes grandTotal, which paymentSubmitBtnPressed
 * later converts to cents. For a new card, the Stripe library first turns the card into a token.
 * One of two AsyncTasks then sends the charge, and its onPostExecute finishes with a charge id,
 * finishes cancelled, or switches the screen to manual card entry for a retry.
 */
package us.norsanix.microtutor;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;
import com.stripe.android.view.CardInputWidget;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import us.norsanix.microtutor.adapter.ItemizedBillAdapter;
import us.norsanix.microtutor.client.ControllerClient;
import us.norsanix.microtutor.ex.HttpException;
import us.norsanix.microtutor.model.AbstractBillableItem;
import us.norsanix.microtutor.util.ClientController;
import us.norsanix.microtutor.util.Credentials;

public class PaymentActivity extends AppCompatActivity {

    public static final String ITEM_LIST = "items";
    public static final String CHARGE_ID = "chargeId";
    /**
     * Sentinel that the charge tasks return when the server answers with HTTP code 202;
     * onPostExecute compares against it to tell an incomplete charge apart from a real charge id.
     */
    public static final String INCOMPLETE_CHARGE = "incompleteCharge";


    private final ClientController clientController = ClientController.getInstance();
    /**
     * Taken once from the shared ClientController; whether its Stripe customer id is null decides
     * if the saved-card option is offered.
     */
    private final Credentials credentials = clientController.getCredentials();
    private Button paymentButton;
    private LinearLayout customerCardDataSummaryLayout;
    private LinearLayout cardInputLayout;
    private CheckBox saveCustomerCardCheckbox;
    private TextView customerCardDataSummaryTextView;
    private Switch useSavedCardSwitch;
    private CardInputWidget cardInputWidget;
    private ListView itemizedBillListView;
    private ItemizedBillAdapter itemizedBillAdapter;
    private TextView paymentTotalValueTextView;
    private Intent receivedIntent;
    /**
     * Sum of item prices, built up in initItemizedList; it starts at zero, so an empty list gives
     * a total of zero.
     */
    private double subTotal = 0D;
    /**
     * Set only by calculateGrandTotal and read by calculateGrandTotalCents, so it must be computed
     * in onCreate before the pay button can charge the right amount.
     */
    private double grandTotal = 0D;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);

        paymentButton = findViewById(R.id.paymentButton);
        customerCardDataSummaryLayout = findViewById(R.id.customerCardDataSummaryLayout);
        cardInputLayout = findViewById(R.id.cardInputLayout);
        saveCustomerCardCheckbox = findViewById(R.id.saveCustomerCardCheckbox);
        customerCardDataSummaryTextView = findViewById(R.id.customerCardDataSummaryTextView);
        useSavedCardSwitch = findViewById(R.id.useSavedCardSwitch);
        cardInputWidget = findViewById(R.id.cardInputWidget);
        itemizedBillListView = findViewById(R.id.itemizedBillListView);
        paymentTotalValueTextView = findViewById(R.id.paymentTotalValueTextView);

        itemizedBillAdapter = new ItemizedBillAdapter();
        itemizedBillListView.setAdapter(itemizedBillAdapter);
        // The list must be filled first because filling it accumulates subTotal, which the next
        // line turns into the displayed grand total; for items priced 10.0 and 5.5 it shows the
        // formatted value of 15.5.
        initItemizedList();
        paymentTotalValueTextView.setText(ClientController.convertToCurrencyFormat(calculateGrandTotal(subTotal)));

        // Without a saved customer the switch stays unchecked and disabled, so the payment goes
        // through the card input widget.
        if (credentials.getStripeCustomerId() == null) {
            useSavedCardSwitch.setEnabled(false);
        } else {

            customerCardDataSummaryTextView.setText("Currently using card you have saved to pay!");
            cardInputLayout.setVisibility(View.GONE);
            customerCardDataSummaryLayout.setVisibility(View.VISIBLE);
            // Checked by default, so the submit handler charges the saved customer unless the user
            // turns the switch off.
            useSavedCardSwitch.setChecked(true);

            useSavedCardSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // isPressed is true only for user taps, so programmatic setChecked calls, such
                    // as the one in promptForNewPaymentData, do not swap the layouts here.
                    if (buttonView.isPressed()) {
                        if (isChecked) {
                            customerCardDataSummaryLayout.setVisibility(View.VISIBLE);
                            cardInputLayout.setVisibility(View.GONE);

                        } else {
                            customerCardDataSummaryLayout.setVisibility(View.GONE);
                            cardInputLayout.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });
        }

    }


    public void paymentSubmitBtnPressed(View v) {
        // Disabled to stop repeated taps from starting a second charge; every path that does not
        // finish the activity turns it back on.
        paymentButton.setEnabled(false);

        if (grandTotal < 0D) grandTotal = 0D;

        // The switch state alone picks the charge route, and the amount is sent as a string of
        // whole cents.
        if (useSavedCardSwitch.isChecked()) {
            new ChargeCustomerTask().execute(credentials.getStripeCustomerId(), "" + calculateGrandTotalCents());
        } else {
            // getCard returns null when the widget's input cannot form a card; in that case
            // nothing is sent and the user can correct the input.
            Card cardToSave = cardInputWidget.getCard();
            if (cardToSave == null) {
                Toast.makeText(this, "Invalid card data!", Toast.LENGTH_LONG).show();
                cardInputWidget.requestFocus();
                paymentButton.setEnabled(true);
            } else {
                Stripe stripe = new Stripe(this, "YOUR_STRIPE_PUBLISHABLE_KEY");
                // Card details go to Stripe to be exchanged for a token, and only that token id is
                // passed on to the server-side charge.
                stripe.createToken(
                        cardToSave,
                        new TokenCallback() {
                            @Override
                            public void onSuccess(Token token) {
                                // The save-card flag is passed as the text "true" or "false", read
                                // from the checkbox at the moment the token arrives.
                                new ChargeCardTask().
                                        execute(token.getId(), "" + calculateGrandTotalCents(), "" + saveCustomerCardCheckbox.isChecked());
                            }
                            @Override
                            public void onError(Exception error) {
                                // On a tokenization failure the error is only logged and the
                                // button re-enabled, so the user sees no message but can try
                                // again.
                                Log.e(getClass().getSimpleName(), error.toString());
                                paymentButton.setEnabled(true);

                            }
                        }
                );
            }
        }
    }

    private void initItemizedList() {
        receivedIntent = getIntent();
        List<AbstractBillableItem> data =
                (List<AbstractBillableItem>) receivedIntent.getExtras().getSerializable("billableList");
        for (AbstractBillableItem i : data) {
            itemizedBillAdapter.add(i);
            subTotal += i.getPrice();
        }
        // The adapter is told to refresh once, after all items are added.
        itemizedBillAdapter.callNotifyDatasetChanged();
    }

    /**
     * Adds tax to the subtotal, subtracts discounts and stores the outcome in grandTotal as a side
     * effect; with both helpers returning zero, the grand total equals the subtotal.
     */
    private double calculateGrandTotal(double subTotal) {
        grandTotal = subTotal +
                calculateTax(subTotal) -
                calculateDiscounts(subTotal);

        return grandTotal;
    }

    private double calculateTax(double subTotal) {
        //TODO implement payment tax calculation
        return 0D;
    }

    private double calculateDiscounts(double subTotal) {
        //TODO implement payment discounts calculation
        return 0D;
    }

    private int calculateGrandTotalCents(){
        // Rounds instead of truncating because doubles are inexact: 19.99 * 100 is
        // 1998.9999999999998, which a plain cast would cut to 1998, while Math.round gives 1999.
        return (int) Math.round(grandTotal * 100);
    }


    /**
     * Called after a 202 reply: it unchecks and disables the saved-card switch and shows the card
     * entry form, so the retry must use a newly entered card.
     */
    private void promptForNewPaymentData(){

        Toast.makeText(this, getString(R.string.payment_charge_incomplete), Toast.LENGTH_LONG).show();
        useSavedCardSwitch.setChecked(false);
        useSavedCardSwitch.setEnabled(false);
        customerCardDataSummaryLayout.setVisibility(View.GONE);
        cardInputLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Represents an asynchronous charge for a payment if a new card is being used.
     */
    //First param is the stripeToken, second param is the totalPrice in cents, third param is whether to save the card
    //ChargeId is result
    public class ChargeCardTask extends AsyncTask<String, Void, String> {


        /**
         * Runs off the UI thread and returns the charge id from the JSON reply, INCOMPLETE_CHARGE
         * for HTTP 202, or null for any other HTTP error or an unparsable reply.
         */
        @Override
        protected String doInBackground(String... params) {
            Log.e(getClass().getSimpleName(), "doInBackground");

            ControllerClient controllerClient = null;
            String result = null;
            JSONObject responseJSON = null;

            try {
                controllerClient = new ControllerClient();
                responseJSON = new JSONObject(controllerClient
                        .makeRequest(ClientController.ControllerMethods.chargeCard, params[0], params[1], params[2])); //params[0] is the card token, params[1] is amount, params[2] is the save-card flag

                // getString throws JSONException when the chargeId field is absent, which leaves
                // result null.
                result = responseJSON.getString(ClientController.ChargeProperties.chargeId.name());

            } catch (HttpException e) {
                Log.e(getClass().getSimpleName(), "Code: " + e.getCode());
                switch (e.getCode()) {

                    // A 202 status is treated as a charge that was processed but not completed,
                    // rather than as a failure.
                    case 202:
                        result = INCOMPLETE_CHARGE;
                        break;

                    // Every other status leaves result null, which onPostExecute reports as a
                    // cancelled payment.
                    default:
                }
            } catch (JSONException e) {
                Log.e(getClass().getSimpleName(), e.getLocalizedMessage() + " " + e.getStackTrace());
            }

            return result;
        }

        /**
         * Runs on the UI thread with the background result and decides how the activity ends.
         */
        @Override
        protected void onPostExecute(String result) {
            Log.e(getClass().getSimpleName(), "onPostExecute");

            // Null means the charge failed, so the caller gets RESULT_CANCELED with no data.
            if (result == null) {
                PaymentActivity.this.setResult(RESULT_CANCELED);
                finish();
            } else if (result.equals(INCOMPLETE_CHARGE)) {
                Log.e(getClass().getSimpleName(), "charge was processed but incomplete");

                // The activity stays open so the user can enter another card and press pay again.
                promptForNewPaymentData();
                paymentButton.setEnabled(true);

            } else {
                // The charge id is returned to the caller under the CHARGE_ID key.
                Intent resultIntent = new Intent();
                resultIntent.putExtra(CHARGE_ID, result);
                PaymentActivity.this.setResult(RESULT_OK, resultIntent);
                finish();
            }
        }
    }


    /**
     * Represents an asynchronous charge for the payment if the user's saved card is being used.
     */
    //First param is the customerId, second param is the totalPrice in cents
    //ChargeId is result
    public class ChargeCustomerTask extends AsyncTask<String, Void, String> {


        /**
         * Same result contract as ChargeCardTask, but the server charges the customer id from
         * credentials, so no card data or token is involved.
         */
        @Override
        protected String doInBackground(String... params) {
            Log.e(getClass().getSimpleName(), "doInBackground");

            ControllerClient controllerClient = null;
            String result = null;
            JSONObject responseJSON = null;

            try {
                controllerClient = new ControllerClient();
                // Only the customer id and the amount in cents are sent; there is no save-card
                // flag because the card is already stored.
                responseJSON = new JSONObject(controllerClient
                        .makeRequest(ClientController.ControllerMethods.chargeCustomer, params[0], params[1]));

                result = responseJSON.getString(ClientController.ChargeProperties.chargeId.name());

            } catch (HttpException e) {
                Log.e(getClass().getSimpleName(), "Code: " + e.getCode());
                switch (e.getCode()) {
                    //TODO add distinction between errors
                    case 202:
                        result = INCOMPLETE_CHARGE;
                        break;

                    default:
                }
            } catch (JSONException e) {
                Log.e(getClass().getSimpleName(), e.getLocalizedMessage() + " " + e.getStackTrace());
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            Log.e(getClass().getSimpleName(), "onPostExecute");


            if (result == null) {
                Log.e(getClass().getSimpleName(), "result was null");
                PaymentActivity.this.setResult(RESULT_CANCELED);
                finish();
            } else if (result.equals(INCOMPLETE_CHARGE)) {
                Log.e(getClass().getSimpleName(), "charge was processed but incomplete");

                // After an incomplete charge on the saved card, the saved card can no longer be
                // selected on this screen and payment continues with manual entry.
                promptForNewPaymentData();
                paymentButton.setEnabled(true);

            } else {
                Log.e(getClass().getSimpleName(), "result was not null");
                Intent resultIntent = new Intent();
                resultIntent.putExtra(CHARGE_ID, result);
                PaymentActivity.this.setResult(RESULT_OK, resultIntent);
                finish();
            }
        }
    }

}
