/*
 * Handles PinValidator results during new-PIN entry. A valid PIN stores tokens under that PIN, and
 * StoreTokensHandler reports to the controller's handler. A PIN that needs verification reopens
 * the dialog with the same forwarding handler, so the next entry goes back through the validator.
 */
package com.mirovel.mobile.sdk.android.library.model;

import com.mirovel.mobile.sdk.android.library.handlers.MirovelPinProvidedHandler;
import com.mirovel.mobile.sdk.android.library.handlers.PinValidator;
import com.mirovel.mobile.sdk.android.library.handlers.StorageCallback;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.ContextAwareDialogProvider;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.PinDialogBase;

public final class PinValidationCallback implements PinValidator.ValidationCallback
{
    private final AuthorizationController controller;
    private final MirovelPinProvidedHandler pinProvidedHandler;
    /**
     * Read only by decodeMessage.
     */
    private static final byte[] encodedMessage = new byte[] { 75, 97, -80, 90, -19, -17, 5, -1, -23, 85, -84, 3, -9 };
    private static int decodeSeed = 63;

    /*package*/ PinValidationCallback(final AuthorizationController controller, final MirovelPinProvidedHandler pinProvidedHandler) {
        this.controller = controller;
        this.pinProvidedHandler = pinProvidedHandler;
    }

    @Override
    public void onPinValid(final char[] pin) {
        // Uses controller.authorizationHandler, which is the handler saved by the latest
        // startAuthorization.
        final StorageCallback storageHandler = new StoreTokensHandler(controller, controller.authorizationHandler);
        controller.authenticator.storeTokens(pin, storageHandler);
    }

    @Override
    public void onPinRequiringVerification(final char[] pin) {
        final PinDialogBase pinDialog = ContextAwareDialogProvider.getInstance().getPinDialog();
        // Seeds come from table entry 7, plus 1 for length and value.
        pinDialog.showDialog(pinProvidedHandler, decodeMessage(encodedMessage[7] + 1, encodedMessage[7], encodedMessage[7] + 1).intern());
    }

    // Rebuilds an obfuscated string from the local encoded table
    private static String decodeMessage(final int lengthSeed, final int startIndex, final int valueSeed) {
        // Length is 10 minus twice lengthSeed; the first char is 86 minus three times valueSeed.
        // The table is read from startIndex + 5 onward, and each step subtracts the byte and then
        // 4.
        int sourceIndex = startIndex + 4;
        final byte[] sourceBytes = encodedMessage;
        final int length = 10 - 2 * lengthSeed;
        int destinationIndex = -1;
        int value = 86 - 3 * valueSeed;
        final byte[] destinationBytes = new byte[length];
        final int lastIndex = length - 1;
        while (true) {
            sourceIndex++;
            destinationIndex++;
            destinationBytes[destinationIndex] = (byte) value;
            if (destinationIndex == lastIndex) {
                return new String(destinationBytes, 0);
            }
            value = value - sourceBytes[sourceIndex] - 4;
        }
    }
}
