/*
 * Lays out three plain phone-keypad fields and builds a Card from their digit counts and expiry
 * alone, with no Luhn checksum on the number in this stub, unlike Stripe's widget, which gives no
 * card for a number that fails it.
 */
package com.stripe.android.view;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.stripe.android.model.Card;

import java.util.Calendar;

/**
 * Stand-in for Stripe's card input: three plain fields, number, expiry (MM/YY) and security code.
 * getCard() is null unless the number has 12 to 19 digits, the expiry is a month not yet past and
 * the code has 3 or 4 digits.
 */
public class CardInputWidget extends LinearLayout {

    private final EditText numberField;
    private final EditText expiryField;
    private final EditText cvcField;

    public CardInputWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        numberField = addField(context, "Card number", 2f);
        expiryField = addField(context, "MM/YY", 1f);
        cvcField = addField(context, "CVC", 1f);
    }

    private EditText addField(Context context, String hint, float weight) {
        EditText field = new EditText(context);
        field.setHint(hint);
        field.setInputType(InputType.TYPE_CLASS_PHONE);
        addView(field, new LayoutParams(0, LayoutParams.WRAP_CONTENT, weight));
        return field;
    }

    public Card getCard() {
        String number = numberField.getText().toString().replace(" ", "");
        String cvc = cvcField.getText().toString();
        String[] expiry = expiryField.getText().toString().split("/");
        if (!number.matches("\\d{12,19}") || !cvc.matches("\\d{3,4}") || expiry.length != 2
                || !expiry[0].matches("\\d{1,2}") || !expiry[1].matches("\\d{2}")) {
            return null;
        }
        int month = Integer.parseInt(expiry[0]);
        int year = 2000 + Integer.parseInt(expiry[1]);
        Calendar now = Calendar.getInstance();
        int thisMonth = now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH) + 1;
        if (month < 1 || month > 12 || year * 12 + month < thisMonth) {
            return null;
        }
        return new Card(number, month, year, cvc);
    }
}
