/*
 * Counts failed authorization attempts under one key in an injected preferences store, against a
 * limit fixed at construction. incrementFailedAttempts raises the stored count by one and
 * resetAttempts sets it to zero. The two query methods compare the count with the limit. A count
 * that was never written reads as zero.
 */
package com.mirovel.mobile.sdk.android.library.internal.security.storage.refreshtoken;

import com.mirovel.mobile.sdk.android.library.internal.utils.SharedPreferencesStorage;

public class AuthorizationAttemptsStorage {

  private static final String KEY = "authorizationAttempts";
  private final SharedPreferencesStorage attemptsStorage;
  private final int maxAttempts;

  public AuthorizationAttemptsStorage(final SharedPreferencesStorage attemptsStorage, final int maxAttempts) {
    this.attemptsStorage = attemptsStorage;
    this.maxAttempts = maxAttempts;
  }

  public void resetAttempts() {
    attemptsStorage.addIntToStorage(KEY, 0);
  }

  public void incrementFailedAttempts() {
    final int failedAttempts = attemptsStorage.loadIntFromStorage(KEY, 0);
    attemptsStorage.addIntToStorage(KEY, failedAttempts + 1);
  }

  /**
   * Uses >= so the limit counts as reached on the maxAttempts-th failure; with a limit of 5, five
   * failures give true.
   */
  public boolean isFailedAttemptsLimitReached() {
    final int failedAttemptsCount = attemptsStorage.loadIntFromStorage(KEY, 0);
    return failedAttemptsCount >= maxAttempts;
  }

  /**
   * With a limit of 5 and 2 failures this returns 3. The result is not clamped, so a count above
   * the limit gives a negative number.
   */
  public int getRemainingAttempts() {
    final int failedAttemptsCount = attemptsStorage.loadIntFromStorage(KEY, 0);
    return maxAttempts - failedAttemptsCount;
  }
}
