package com.stripe.android;

import com.stripe.android.model.Token;

/**
 * Stand-in for Stripe's token callback.
 */
public interface TokenCallback {
    void onSuccess(Token token);

    void onError(Exception error);
}
