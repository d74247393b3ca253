package com.mirovel.mobile.sdk.android.library.handlers;

import com.mirovel.mobile.sdk.android.library.MirovelConstants;
import com.mirovel.mobile.sdk.android.library.model.entity.PinPolicy;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.DialogProvider;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.MirovelCreatePinDialog;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.MirovelPinValidationDialog;

/**
 * Checks a new PIN against the minimum length and, when a policy is present, its rules, telling
 * the dialog which rule failed.
 */
public class MirovelPinDialogValidator {

  private final PinPolicy pinPolicy;

  public MirovelPinDialogValidator(PinPolicy pinPolicy) {
    this.pinPolicy = pinPolicy;
  }

  public boolean isPinValid(char[] pin) {
    return isPinValid(pin, getPinDialog());
  }

  public boolean isPinValid(char[] pin, MirovelPinValidationDialog dialog) {
    // An empty PIN is rejected without a message to the dialog.
    if (pin.length == 0) {
      return false;
    }
    if (pin.length < MirovelConstants.PIN_DEFAULT_LENGTH) {
      dialog.pinTooShort();
      return false;
    }
    // With no policy, only the length rule applies.
    if (pinPolicy == null) {
      return true;
    }
    if (!pinPolicy.isSequencesAllowed() && pinHasSequence(pin)) {
      dialog.pinShouldNotBeASequence();
      return false;
    }
    // A limit of at least PIN_DEFAULT_LENGTH cannot be exceeded by a minimum-length PIN, so the
    // check is skipped then.
    if (pinPolicy.getMaxSimilarDigits() < MirovelConstants.PIN_DEFAULT_LENGTH && pinHasTooManySimilarDigits(pin)) {
      dialog.pinShouldNotUseSimilarDigits(pinPolicy.getMaxSimilarDigits());
      return false;
    }
    if (pinPolicy.getBlackList().size() > 0 && pinIsBlackListed(pin)) {
      dialog.pinBlackListed();
      return false;
    }
    return true;
  }

  private MirovelCreatePinDialog getPinDialog() {
    return DialogProvider.getInstance().getMirovelCreatePinDialog();
  }

  /**
   * A pin is considered blacklisted if it matches at least one blacklist entry
   *
   * @param pin The pin
   * @return Is the pin blacklisted or not
   */
  private boolean pinIsBlackListed(char[] pin) {
    int index = 0;
    for (String s : pinPolicy.getBlackList()) {
      // Only entries of exactly the same length can match, which also keeps charAt within range.
      if (s.length() != pin.length) {
        continue;
      }
      index = getIndexOfFirstDifference(pin, s, 0);
      // A result equal to the length means every character matched.
      if (index == pin.length) {
        return true;
      }
    }
    return false;
  }

  /**
   * Get the index of first difference between two arrays. if no difference exist it returns the length of the array
   *
   * @param pin         Pin array to test
   * @param s           A string that contains blacklisted value
   * @param lastCorrect Index to start comparing from
   * @return The index of the first difference
   */
  private int getIndexOfFirstDifference(char[] pin, String s, int lastCorrect) {
    for (int i = lastCorrect; i < pin.length; i++) {
      char a = s.charAt(i);
      if (a != pin[i]) {
        return i;
      }
    }
    return pin.length;
  }

  /**
   * Checks if the pin uses the same digit more often than allowed by the maxSimilarDigits property
   *
   * @param pin The pin array to test
   * @return true / false depending on the result
   */
  private boolean pinHasTooManySimilarDigits(char[] pin) {
    // One counter per digit 0 to 9; a non-digit character ends the check with false.
    int[] digitCount = new int[10];
    for (char digit : pin) {
      final int number = Character.getNumericValue(digit);
      if (number < 0 || number > 9) {
        return false;
      }
      final int currentCount = digitCount[number] + 1;
      // With a limit of 2, the PIN 12131 fails at the third 1.
      if (currentCount > pinPolicy.getMaxSimilarDigits()) {
        return true;
      }
      digitCount[number] = currentCount;
    }
    return false;
  }

  /**
   * This method checks if all differences between digits are the same thus determining if a pin is a sequence
   *
   * @param pin The pin array to test
   * @return true / false depending on the result
   */
  private boolean pinHasSequence(char[] pin) {
    // Zero means no step has been recorded yet; a step of zero is rejected first, so it never
    // clashes with a real step.
    int difference = 0;
    for (int i = 0; i < pin.length - 1; i++) {
      final int numericFirst = Character.getNumericValue(pin[i]);
      if (numericFirst < 0 || numericFirst > 9) {
        return false;
      }

      final int numericSecond = Character.getNumericValue(pin[i + 1]);
      if (numericSecond < 0 || numericSecond > 9) {
        return false;
      }

      final int newDifference = numericFirst - numericSecond;
      // Only steps of 1 or 2 in either direction count, so 13579 and 54321 are sequences but 14710
      // is not.
      if (newDifference > 2 || newDifference < -2 || newDifference == 0) {
        return false;
      }

      if (difference == 0) {
        difference = newDifference;
      } else if (difference != newDifference) {
        return false;
      }
    }
    // A single-digit PIN has no pairs to compare and counts as a sequence.
    return true;
  }
}
