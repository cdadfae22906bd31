package com.stripe.android.model;

/**
 * Stand-in for Stripe's card: the number, expiry and security code a user entered.
 */
public class Card {

    private final String number;
    private final int expMonth;
    private final int expYear;
    private final String cvc;

    public Card(String number, int expMonth, int expYear, String cvc) {
        this.number = number;
        this.expMonth = expMonth;
        this.expYear = expYear;
        this.cvc = cvc;
    }
}
