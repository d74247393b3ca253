/*
 * Shared storage names and sizes. RefreshTokenStore uses PREFERENCES_KEY and DEVICE_KEY to find
 * the device key, and RANDOM_BYTES as the length of a newly generated key.
 */
package com.mirovel.mobile.sdk.android.library.internal.security.storage;

public class StorageConstants {
  public static final int RANDOM_BYTES = 20;
  public static final String PREFERENCES_KEY = "securitySettings";
  public static final String SALT_KEY = "salt";
  public static final String DEVICE_KEY = "deviceKey";
}
