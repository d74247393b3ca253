/*
 * Checks an entered PIN for emptiness and length, and against an optional PinPolicy. In confirming
 * mode it also requires a second entry equal to the first. Mismatch, sequence, repeated-digit and
 * blacklist rejections are shown through the dialog from ContextAwareDialogProvider, and no
 * listener call follows. A PIN that passes goes to the listener, so setListener must be called
 * before validatePin.
 */
package com.mirovel.mobile.sdk.android.library.handlers;

import com.mirovel.mobile.sdk.android.library.model.PinValidationCallback;
import com.mirovel.mobile.sdk.android.library.model.entity.PinPolicy;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.ContextAwareDialogProvider;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.PinDialogBase;

import java.util.Arrays;

import unnamed.CryptoUtils;

public final class PinValidator {

    /**
     * When null, the sequence, repeated-digit and blacklist checks are all skipped.
     */
    private final PinPolicy pinPolicy;
    /**
     * When true, validatePin expects two calls: the first records the PIN and the second must
     * equal it.
     */
    private final boolean confirming;
    /**
     * Null until the first confirming call. It then holds the caller's array itself, not a copy,
     * and is never reset, so later entries are all compared with it.
     */
    private char[] firstPin;
    private PinValidationCallback listener;
    /**
     * Byte table read by decodeString. Single entries of it also serve as seed arguments at the
     * dialog calls.
     */
    private static final byte[] STRING_DATA = {40, -41, 29, 43, 28, 1, -78, 78, -11, 14, 12, -88, 84, -9, 5, -3, 4,
            -10, 18, -81, 69, 6, -1, 3, 12, 0, 26, 6, -77, 88, -21, 19, -82, 79, 2, 6, -83, 85, -11, -2, -68, 84, -17,
            13, -7, -56, -11, 81, -3, -6, -3, 19, -13, -68, 85, -1, 8, -88, 66, 7, -5, 9, 6, 26, 6, -77, 74, 11, -82,
            67, 11, -10, 3, 9, 2, -2, 11, 2, -14, 0, 26, 6, -77, 84, -10, 8, 7, -8, -7, -67, 79, 2, 6, -83, 67, 4, -68,
            66, -64, 84, -13, 13, 5, -15, 10, -10, 3, 26, 6, -77, 88, -21, 19, -82, 85, -4, 1, -78, 84, -10, 8, 4, 3,
            -71, -11, 81, -3, -6, -3, 19, -13, -68, 85, -1, 8, -88, 66, 7, -5, 9, 6};
    private static int stringKey = 103;

    public final void setListener(PinValidationCallback listenerRef) {
        this.listener = listenerRef;
    }

    public PinValidator(PinPolicy pinPolicyRef, boolean confirmingRef) {
        this.pinPolicy = pinPolicyRef;
        this.confirming = confirmingRef;
    }

    public final void validatePin(char[] pinRef) {
        boolean z;
        boolean pinValid;
        // z is computed before firstPin is filled. On the first confirming call firstPin is null,
        // so z is false, and a valid first PIN later goes to onPinRequiringVerification.
        if (this.confirming) {
            z = Arrays.equals(this.firstPin, pinRef);
        } else {
            z = true;
        }
        if (this.confirming && this.firstPin == null) {
            this.firstPin = pinRef;
        }
        boolean confirmed;
        // On the first confirming call the array is compared with itself and passes. A later entry
        // that differs is rejected here, before any policy check.
        if (this.confirming && !Arrays.equals(pinRef, this.firstPin)) {
            ContextAwareDialogProvider.getInstance().getPinDialog().pinsNotEqual(decodeString(STRING_DATA[5], STRING_DATA[47], STRING_DATA[25]));
            pinValid = false;
        } else if (pinRef.length == 0) {
            pinValid = false;
        } else {
            // Validate length.
            if (pinRef.length < PinDialogBase.PIN_LENGTH) {
                ContextAwareDialogProvider.getInstance().getPinDialog().pinTooShort(decodeString(STRING_DATA[5], STRING_DATA[25], STRING_DATA[23]));
            }

            // Validate the pin policy
            if (pinPolicy != null) {

                // Check for sequences
                if (!pinPolicy.getSequencesAllowed()) {
                    // The PIN counts as a sequence only if each adjacent pair differs by the same
                    // nonzero step of at most 2. For 1357 every step is -2, so it is rejected. For
                    // 1359 the 5-to-9 step of -4 breaks the run, so it passes. A non-digit ends
                    // the check as not a sequence, and a one-digit PIN skips the loop and counts
                    // as one.
                    confirmed = true;
                    int delta = 0;
                    for (int ix = 0; ix < pinRef.length - 1; ix++) {

                        final int firstDigit = Character.getNumericValue(pinRef[ix]);
                        if (firstDigit < 0 || firstDigit > 9) {
                            confirmed = false;
                            break;
                        }
                        final int secondDigit = Character.getNumericValue(pinRef[ix + 1]);
                        if(secondDigit < 0 || firstDigit > 9) {
                            confirmed = false;
                            break;
                        }

                        final int difference = firstDigit - secondDigit;

                        if (difference > 2 || difference < -2 || difference == 0) {
                            confirmed = false;
                            break;
                        }

                        if (delta == 0) {
                            delta = difference;
                        } else if (delta != difference) {
                            confirmed = false;
                            break;
                        }
                    }
                    if (confirmed) {
                        ContextAwareDialogProvider.getInstance().getPinDialog().pinShouldNotBeASequence(decodeString(STRING_DATA[5], STRING_DATA[5] | 0x1a, STRING_DATA[104]));
                        pinValid = false;
                    } else {
                        pinValid = true;
                    }
                } else {
                    pinValid = true;
                }

                // Check for similar digits
                if (pinValid && pinPolicy.getMaxSimilarDigits().intValue() < 5) {
                    confirmed = false;
                    int[] counts = new int[10];
                    for (char cref : pinRef) {
                        final int digit = Character.getNumericValue(cref);
                        if (digit < 0 || digit > 9) {
                            confirmed = false;
                            break;
                        }
                        counts[digit]++;
                        if (counts[digit] > this.pinPolicy.getMaxSimilarDigits()) {
                            confirmed = true;
                            break;
                        }
                    }
                    if (confirmed) {
                        ContextAwareDialogProvider.getInstance().getPinDialog().pinShouldNotUseSimilarDigits(decodeString(STRING_DATA[25], stringKey, -STRING_DATA[103]), pinPolicy.getMaxSimilarDigits());
                        pinValid = false;
                    }
                }

                // Check blacklist
                if (pinValid && pinPolicy.getBlackList().size() > 0) {
                    confirmed = false;
                    for (String str : this.pinPolicy.getBlackList()) {
                        // A blacklist entry matches only with equal length and the same character
                        // at every position.
                        if (str.length() == pinRef.length) {
                            int match;
                            // The loop has no body: match just advances to the first differing
                            // position, or to the full length.
                            for (match = 0; match < pinRef.length && str.charAt(match) == pinRef[match]; match++) {
                                ;
                            }
                            if (match == pinRef.length) {
                                confirmed = true;
                                break;
                            }
                        }
                    }
                    if (confirmed) {
                        ContextAwareDialogProvider.getInstance().getPinDialog().pinBlackListed(decodeString(STRING_DATA[5], STRING_DATA[3] + 1, STRING_DATA[31] + 1));
                        pinValid = false;
                    }
                }

            } else {
                pinValid = true;
            }
        }
        if (pinValid) {
            // Only a matching second entry reaches onPinValid. The first confirming entry and
            // every PIN checked without confirming go to onPinRequiringVerification.
            if (this.confirming && z) {
                listener.onPinValid(pinRef);
            } else {
                this.listener.onPinRequiringVerification(pinRef);
            }
        }
        // Runs after any listener call has returned, and even when the matching entry failed the
        // policy checks.
        if (this.confirming && z) {
            CryptoUtils.wipe(firstPin);
        }
    }

    // Decodes an obfuscated string from STRING_DATA.
    private static String decodeString(int valueSeed, int offsetSeed, int lengthSeed) {
        // The result length comes from lengthSeed and the first byte from valueSeed. Each later
        // byte adds the next table entry, minus one, to the previous byte, reading from a position
        // set by offsetSeed.
        int offset = 107 - offsetSeed;
        int index = -1;
        int value = 84 - 4 * valueSeed;
        int last = 38 - lengthSeed;
        byte[] table = STRING_DATA;
        byte[] result = new byte[last];
        last--;
        while (true) {
            index++;
            result[index] = (byte) value;
            if (index == last) {
                // The String(byte[], int) constructor with high byte 0 turns each byte into one
                // char.
                return new String(result, 0).intern();
            }
            value = value + table[offset] - 1;
            offset++;
        }
    }

    /**
     * Mirrors the two outcomes of validatePin: a confirmed PIN, or one that still needs a second
     * entry.
     */
    public interface PinValidationListener {

        void onPinValid(char[] pin);

        void onPinRequiringVerification(char[] pin);
    }
}
