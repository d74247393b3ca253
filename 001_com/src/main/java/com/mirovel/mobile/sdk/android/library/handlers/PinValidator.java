package com.mirovel.mobile.sdk.android.library.handlers;

import com.mirovel.mobile.sdk.android.library.model.entity.PinPolicy;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.MirovelPinValidationDialog;

import java.util.Iterator;

/**
 * Perform PIN and policy checks.
 */
public final class PinValidator {

  /**
   * Null when built with the no-argument constructor, and then only the length checks apply.
   */
  private PinPolicy policy;

  public PinValidator(final PinPolicy pinPolicy) {
    policy = pinPolicy;
  }

  public PinValidator() {
  }

  /**
   * Returns false at the first failing check and reports at most one reason to pvd. A null pin
   * throws NullPointerException.
   */
  public final boolean validatePin(final char[] pin, final MirovelPinValidationDialog pvd) {
    // An empty PIN is never valid
    if (pin.length == 0) {
      return false;
    }

    // PIN should be at least 5 digits
    if (pin.length < 5) {
      // Only lengths 1 to 4 reach pinTooShort, because length 0 has already returned without a
      // callback.
      pvd.pinTooShort();
      return false;
    }

    // PIN policy is not set, so no further checks are done
    if (policy == null) {
      // Without a policy, any PIN of 5 or more characters passes, whether or not it is made of
      // digits.
      return true;
    }

    // Check that the PIN is not a sequence of digits with a constant step of 1 or 2 (for example 1234 or 6420)
    if (!policy.isSequencesAllowed()) {
      // A PIN is a sequence only if every adjacent pair differs by the same nonzero amount of at
      // most 2. For example, 13579 (step -2 each time) is rejected, but 12321 passes because the
      // step changes sign. A non-digit ends the check as not a sequence.
      boolean isSequence = true;
      int step = 0;
      for (int i = 0; i < pin.length - 1; i++) {
        final int current = Character.getNumericValue(pin[i]);
        if (current < 0 || current > 9) {
          isSequence = false;
          break;
        }
        final int next = Character.getNumericValue(pin[i + 1]);
        if (next < 0) {
          isSequence = false;
          break;
        }
        final int difference = current - next;
        if (difference > 2 || difference < -2 || difference == 0) {
          isSequence = false;
          break;
        }
        // The first pair fixes the step, and its sign counts, so ascending and descending runs are
        // told apart.
        if (step == 0) {
          step = difference;
        } else if (step != difference) {
          isSequence = false;
          break;
        }
      }
      if (isSequence) {
        pvd.pinShouldNotBeASequence();
        return false;
      }
    }

    // Check that no digit occurs more often than the policy allows
    if (policy.getMaxSimilarDigits().intValue() < 5) {
      // Indexed by digit value 0 to 9. Counts are per digit, not per run, so repeats need not be
      // adjacent. With a limit of 2, 11213 fails at its third 1.
      final int[] digitCounts = new int[10];
      boolean tooManySimilarDigits = false;
      for (final char c : pin) {
        final int digit = Character.getNumericValue(c);
        // a character that is not a digit ends this check
        if (digit < 0 || digit > 9) {
          break;
        }
        final int count = digitCounts[digit] + 1;
        if (count > policy.getMaxSimilarDigits().intValue()) {
          tooManySimilarDigits = true;
          break;
        }
        digitCounts[digit] = count;
      }
      if (tooManySimilarDigits) {
        pvd.pinShouldNotUseSimilarDigits(policy.getMaxSimilarDigits());
        return false;
      }
    }

    // Check the black list
    if (policy.getBlackList().size() > 0) {
      boolean blackListed = false;
      final Iterator iterator = policy.getBlackList().iterator();
      while (iterator.hasNext()) {
        // Each element is cast to String, so any other type throws ClassCastException.
        final String entry = (String) iterator.next();
        // Only an exact, case-sensitive match of the whole PIN counts. Shorter or longer entries
        // never match.
        if (entry.length() == pin.length) {
          int matched = 0;
          while (matched < pin.length && entry.charAt(matched) == pin[matched]) {
            matched++;
          }
          if (matched == pin.length) {
            blackListed = true;
            break;
          }
        }
      }
      if (blackListed) {
        pvd.pinBlackListed();
        return false;
      }
      // Gives the same result as the final return; this branch just ends once the list has been
      // checked.
      return true;
    }

    // Checks have passed
    return true;
  }

  /**
   * Puts one space between parts, and an empty array gives "". A null part appends as "null", and
   * a null array throws NullPointerException.
   */
  public static String joinWithSpaces(final String[] parts) {
    final StringBuilder builder = new StringBuilder();
    for (final String part : parts) {
      if (builder.length() > 0) {
        builder.append(' ');
      }
      builder.append(part);
    }
    return builder.toString();
  }
}
