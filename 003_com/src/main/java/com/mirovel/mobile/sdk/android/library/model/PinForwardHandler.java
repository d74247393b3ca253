/*
 * Forwards the PIN entered in the dialog to the validator; the outcome arrives through the
 * validator's callback, not here.
 */
package com.mirovel.mobile.sdk.android.library.model;

import com.mirovel.mobile.sdk.android.library.handlers.MirovelPinProvidedHandler;
import com.mirovel.mobile.sdk.android.library.handlers.PinValidator;

/*package*/ final class PinForwardHandler implements MirovelPinProvidedHandler
{
    private final AuthorizationController controller;
    private final PinValidator pinValidator;

    /*package*/ PinForwardHandler(final AuthorizationController controller, final PinValidator pinValidator) {
        this.controller = controller;
        this.pinValidator = pinValidator;
    }

    @Override
    public void pinProvided(final char[] pin) {
        // The char array is passed on as received.
        pinValidator.validate(pin);
    }
}
