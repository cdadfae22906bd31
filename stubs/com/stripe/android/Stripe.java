package com.stripe.android;

import android.content.Context;

import com.stripe.android.model.Card;
import com.stripe.android.model.Token;

import java.util.UUID;

/**
 * Stand-in for Stripe's client: Stripe can't be reached from here. createToken hands back a new
 * token for the card at once; charging it is the server replacement's billing side.
 */
public class Stripe {

    public Stripe(Context context, String publishableKey) {
    }

    public void createToken(Card card, TokenCallback callback) {
        callback.onSuccess(new Token("tok_" + UUID.randomUUID().toString().replace("-", "")));
    }
}
