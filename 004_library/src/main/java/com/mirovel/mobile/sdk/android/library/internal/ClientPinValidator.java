/*
 * Gates SDK calls on a ClientConfig that must first be set through setClientConfig. It answers
 * whether a named function is allowed and checks PINs against the config's policy through
 * PinPolicyValidator. Until a config is set, every check returns false, except the dialog variant
 * of validatePin, which throws instead.
 */
package com.mirovel.mobile.sdk.android.library.internal;

import javax.inject.Singleton;
import com.mirovel.mobile.sdk.android.library.exception.MirovelClientNotValidatedException;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.MirovelPinValidationDialog;

import java.util.List;

@Singleton
public final class ClientPinValidator {
    /**
     * Deltas that decode consumes to build the message of the not-validated exception.
     */
    private static final byte[] ENCODED = {81, 51, -116, 9, -44, 0, 1, -12, -9, 81, -70, -15, -2, 5, -6, -1, 68, -81, -4, -8, 81, -73, -12, -9, 4, 7};
    private ClientConfig clientConfig;

    public final void setClientConfig(ClientConfig clientConfig) {
        this.clientConfig = clientConfig;
    }

    /**
     * Uses an exact, case-sensitive match through List.contains; a null or empty list allows
     * nothing.
     */
    public final boolean isAllowedFunction(String functionName) {
        if (clientConfig == null) {
            return false;
        } else {
            List<String> allowedFunctions = clientConfig.getAllowedFunctions();

            return allowedFunctions != null && !allowedFunctions.isEmpty() && allowedFunctions.contains(functionName);
        }
    }

    /**
     * Passing a null dialog makes PinPolicyValidator report failures to the create-PIN dialog from
     * DialogRegistry.
     */
    public final boolean validatePin(char[] pinValue) {
        if (clientConfig == null) {
            return false;
        }

        PinPolicy pinPolicy = clientConfig.getPinPolicy();

        return new PinPolicyValidator(pinPolicy).validatePin(pinValue, null);
    }

    public final boolean validatePin(char[] pinValue, MirovelPinValidationDialog dialog)
            throws MirovelClientNotValidatedException {
        if (clientConfig == null) {
            byte seed = ENCODED[5];
            throw new MirovelClientNotValidatedException(decode(seed, seed, seed).intern());
        }

        PinPolicy pinPolicy = clientConfig.getPinPolicy();

        return new PinPolicyValidator(pinPolicy).validatePin(pinValue, dialog);
    }

    /**
     * Builds a string of 23 - 4*s bytes. The first byte is 67 - 2*i, and each next byte is the
     * previous one minus data[index] minus 3, with index starting at 4 - 3*b. String(bytes, 0)
     * maps each byte to a char whose high byte is zero.
     */
    private static String decode(byte b, short s, int i) {
        int length = 23 - 4 * s;
        int index = 4 - 3 * b;
        int current = 67 - 2 * i;
        int position = -1;
        byte[] data = ENCODED;
        byte[] result = new byte[length];
        length--;
        while (true) {
            position++;
            result[position] = (byte) current;
            if (position == length) {
                return new String(result, 0);
            }
            byte delta = data[index];
            index++;
            current = current + -delta - 3;
        }
    }
}
