package com.mirovel.mobile.sdk.android.library.utils;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.UUID;

/**
 * Helper class that provides a unique device ID. It tries to retrieve it from shared preferences storage;
 * if there is no id stored there, it uses the android ID, the phone's sim card serial number or a random
 * UUID as the device identifier and stores it.
 */
public class DeviceUniqueIdGenerator {

  /**
   * The android ID is rejected only when it equals this exact value; any other value, null
   * included, counts as valid.
   */
  private final static String INVALID_IDENTIFIER = "9774d56d682e549c";
  private final Context context;
  private final SharedPreferencesStorage storage;

  public DeviceUniqueIdGenerator(final Context context) {
    this.context = context;
    storage = new SharedPreferencesStorage(context, "mirovelDeviceProperties");
  }

  /**
   * Returns the stored device identifier, or generates and stores a new one. A generated identifier is
   * the android ID, the sim card serial number, or a UUID string if neither of those could be used.
   */
  public String getDeviceUniqueIdentifier() {
    // Once an id is stored it is always returned, so later changes to the android ID or SIM do not
    // change it.
    String uniqueId = null;
    if (existsInStorage()) {
      uniqueId = retrieveDeviceId();
    } else {
      uniqueId = generateDeviceIdentifier();
      // The id is stored right away, so each later call reads the same value from storage.
      storeDeviceId(uniqueId);
    }

    return uniqueId;

  }

  /**
   * Sources are tried in order: android ID, then SIM serial number, then a random UUID.
   */
  private String generateDeviceIdentifier() {
    final String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

    // A null android ID passes this check and is returned.
    if (isValidId(androidId)) {

      return androidId;
    }
    final String simSerialNumber = tryRetrieveSimSerialNumber();

    if (simSerialNumber != null) {

      return simSerialNumber;
    }

    return generateNewId();
  }

  /**
   * Any exception, for example a missing permission or no telephony service, ends in null, so the
   * UUID fallback is used.
   */
  private String tryRetrieveSimSerialNumber() {
    try {
      final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
      return tm.getSimSerialNumber();
    } catch (final Exception e) {
      // no sim serial number available
      return null;
    }
  }

  private String generateNewId() {
    return UUID.randomUUID().toString();
  }

  private boolean existsInStorage() {

    // The key counts as present only when a non-null string is stored under it.
    return storage.existsInInternalStorage("mirovelDeviceId");
  }

  private void storeDeviceId(final String uniqueId) {

    storage.addStringToStorage("mirovelDeviceId", uniqueId);
  }

  private String retrieveDeviceId() {

    return storage.loadStringFromStorage("mirovelDeviceId");
  }

  private boolean isValidId(final String dev) {
    return !isInvalidId(dev);
  }

  private boolean isInvalidId(final String dev) {

    return INVALID_IDENTIFIER.equals(dev);
  }
}
