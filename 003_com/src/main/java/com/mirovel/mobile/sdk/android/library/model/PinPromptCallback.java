/*
 * Shows the PIN dialog for the change-PIN path after checkPinAndContinue's config fetch. Success
 * and failure both show the same dialog with a change-mode PinProvidedCallback, so a failed fetch
 * does not stop the flow. The prompt text is decoded from a local table.
 */
package com.mirovel.mobile.sdk.android.library.model;

import com.mirovel.mobile.sdk.android.library.handlers.ClientConfigHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelAuthorizationHandler;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.ContextAwareDialogProvider;

/*package*/ final class PinPromptCallback implements ClientConfigHandler
{
    private final MirovelAuthorizationHandler authorizationHandler;
    private final AuthorizationController controller;
    /**
     * Read only by decodeMessage.
     */
    private static final byte[] encodedMessage = new byte[] { 119, 96, -12, -50, -43, -8, 13, -15, 80, -69, -20, 1, -2, 11, -11, -8, 82, -82, 5,
                                                              -7 };
    private static int decodeSeed = 127;

    /*package*/ PinPromptCallback(final AuthorizationController controller, final MirovelAuthorizationHandler authorizationHandler) {
        this.controller = controller;
        this.authorizationHandler = authorizationHandler;
    }

    @Override
    public void clientConfigSuccess() {
        // One seed, table entry 11 minus 1, is passed for all three arguments.
        final int message = encodedMessage[11] - 1;
        ContextAwareDialogProvider.getInstance().getPinDialog().showDialog(new PinProvidedCallback(controller, authorizationHandler, true), decodeMessage(message, message, message).intern());
    }

    @Override
    public void clientConfigError() {
        final int message = encodedMessage[11] - 1;
        ContextAwareDialogProvider.getInstance().getPinDialog().showDialog(new PinProvidedCallback(controller, authorizationHandler, true), decodeMessage(message, message, message).intern());
    }

    // Rebuilds an obfuscated string from the local encoded table
    private static String decodeMessage(final int lengthSeed, final int indexSeed, final int valueSeed) {
        // Length is 17 minus twice lengthSeed, so lengthSeed must stay below 9. The first char is
        // 69 minus four times valueSeed; the table is read from index 4 minus four times indexSeed
        // onward, and each step subtracts the byte and then 2.
        final int length = 17 - 2 * lengthSeed;
        int destinationIndex = 0;
        int value = 69 - 4 * valueSeed;
        int sourceIndex = 3 - 4 * indexSeed;
        final byte[] sourceBytes = encodedMessage;
        final byte[] destinationBytes = new byte[length];
        while (true) {
            sourceIndex++;
            destinationBytes[destinationIndex] = (byte) value;
            destinationIndex++;
            if (destinationIndex == length) {
                // Not interned here; both callers intern the result.
                return new String(destinationBytes, 0);
            }
            value = value - sourceBytes[sourceIndex] - 2;
        }
    }
}
