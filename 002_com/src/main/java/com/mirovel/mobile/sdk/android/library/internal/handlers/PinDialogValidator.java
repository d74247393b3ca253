/*
 * Checks a candidate PIN against fixed length rules and an optional PinPolicy. On the first rule
 * that fails, it tells the validation dialog which rule failed and returns false. The checks run
 * in order: empty, shorter than five, sequence, too many repeated digits, blacklist. The helpers
 * only read the char array and never change it.
 */
package com.mirovel.mobile.sdk.android.library.internal.handlers;

import com.mirovel.mobile.sdk.android.library.internal.model.entity.PinPolicy;
import com.mirovel.mobile.sdk.android.library.internal.utils.dialogs.DialogProvider;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.MirovelCreatePinDialog;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.MirovelPinValidationDialog;

public class PinDialogValidator {

  private final PinPolicy pinPolicy;

  public PinDialogValidator(PinPolicy pinPolicy) {
    this.pinPolicy = pinPolicy;
  }

  /**
   * Without an explicit dialog, failures are reported to the create-PIN dialog taken from the
   * DialogProvider singleton.
   */
  public boolean isPinValid(char[] pin) {
    return isPinValid(pin, getPinDialog());
  }

  public boolean isPinValid(char[] pin, MirovelPinValidationDialog pinValidationDialog) {

    // An empty PIN fails without any dialog message; a null array throws on pin.length.
    if (pin.length == 0) {
      return false;
    }

    if (pin.length < 5) {
      pinValidationDialog.pinTooShort();
      return false;
    }

    // Without a policy, any PIN of five or more characters passes, including ones with non-digit
    // characters.
    if (pinPolicy == null) {
      return true;
    }

    if (!pinPolicy.isSequencesAllowed() && pinHasSequence(pin)) {
      pinValidationDialog.pinShouldNotBeASequence();
      return false;
    }

    // The check runs only when the allowed repeat count is below five. For example, with a maximum
    // of 2 and PIN 11123, the third '1' makes the count 3 > 2, so the PIN is rejected.
    if (pinPolicy.getMaxSimilarDigits() < 5 && pinHasTooManySimilarDigits(pin)) {
      pinValidationDialog.pinShouldNotUseSimilarDigits(pinPolicy.getMaxSimilarDigits());
      return false;
    }

    if (pinPolicy.getBlackList().size() > 0 && pinIsBlackListed(pin)) {
      pinValidationDialog.pinBlackListed();
      return false;
    }

    return true;

  }

  private MirovelCreatePinDialog getPinDialog() {
    return DialogProvider.getInstance().getMirovelCreatePinDialog();
  }

  private boolean pinIsBlackListed(char[] pin) {

    // Only an exact, same-length match counts; entries of any other length are skipped before the
    // characters are compared.
    for (String item : pinPolicy.getBlackList()) {
      if (item.length() != pin.length) {
        continue;
      }
      if (getIndexOfFirstDifference(pin, item, 0) == pin.length) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns the first index at which item differs from pin, or pin.length when none differs. The
   * caller guarantees item is at least as long as pin.
   */
  private int getIndexOfFirstDifference(char[] pin, String item, int startIndex) {
    for (int i = startIndex; i < pin.length; ++i) {
      if (item.charAt(i) != pin[i]) {
        return i;
      }
    }
    return pin.length;
  }

  private boolean pinHasTooManySimilarDigits(char[] pin) {
    int[] array = new int[10];

    for (char currentChar : pin) {
      int value = Character.getNumericValue(currentChar);
      // getNumericValue returns -1 or values above 9 for non-digits. Any such character ends the
      // check as not too similar.
      if (value < 0 || value > 9) {
        return false;
      }

      // Post-increment: count is the number of earlier occurrences, so count + 1 is the total
      // including this digit.
      int count = array[value]++;

      if (count + 1 > pinPolicy.getMaxSimilarDigits()) {
        return true;
      }
    }

    return false;
  }

  /**
   * Flags a PIN whose neighbouring digits all differ by the same nonzero step of at most 2. For
   * example, 13579 has steps of -2 throughout, so it is a sequence. 12435 breaks at 2→4, so it is
   * not.
   */
  private boolean pinHasSequence(char[] pin) {

    int step = 0;
    for (int i = 0; i < pin.length - 1; i++) {
      int current = Character.getNumericValue(pin[i]);
      if (current < 0 || current > 9) {
        return false;
      }

      int next = Character.getNumericValue(pin[i + 1]);
      if (next < 0 || next > 9) {
        return false;
      }

      int difference = current - next;
      // A repeated digit (difference 0) or a jump larger than 2 rules out a sequence at once.
      if (difference > 2 || difference < -2 || difference == 0) {
        return false;
      }

      // The first pair fixes the step, and every later pair must match it exactly.
      if (step == 0) {
        step = difference;
      } else if (step != difference) {
        return false;
      }
    }

    return true;
  }
}
