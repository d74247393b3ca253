/*
 * Persists UserProfile objects as Gson JSON in SharedPreferencesStorage, keyed by profile id, and
 * mints new profiles whose ids do not match an existing key. New ids come from a
 * RandomStringGenerator loaded and invoked by reflection. Listing reads back every stored entry
 * and parses it as a profile.
 */
package com.mirovel.mobile.sdk.android.library.internal;

import com.mirovel.mobile.sdk.android.library.internal.utils.SharedPreferencesStorage;
import javax.inject.Inject;
import javax.inject.Singleton;
import com.google.gson.Gson;
import com.mirovel.mobile.sdk.android.library.model.entity.UserProfile;

import java.util.Map;
import java.util.TreeSet;

@Singleton
public final class UserProfileRepository {

  private final SharedPreferencesStorage storage;
  private final Gson gson = new Gson();

  @Inject
  public UserProfileRepository(final SharedPreferencesStorage storage) {
    this.storage = storage;
  }

  public final void saveProfile(final UserProfile userProfile) {
    storage.addStringToStorage(userProfile.getProfileId(), gson.toJson(userProfile));
  }

  public static UserProfile createProfile() {
    // Builds a profile with a fixed id produced by decode, so every call yields an equal id.
    final byte b = (byte) -ENCODED[31];
    return new UserProfile(decode(b, b, b).intern());
  }

  public final UserProfile generateUniqueProfile() {
    Object generator;
    try {
      // The generator is created once per call and reused for every attempt below.
      generator = Class.forName("com.mirovel.mobile.sdk.android.library.security.RandomStringGenerator").getDeclaredConstructor(new Class[] { }).newInstance(new Object[]{});
    } catch (final Throwable throwable) {
      throw rethrow(throwable.getCause());
    }

    // tries a limited number of random ids until one is not yet stored
    int attempts = 0;
    while (true) {
      // The post-increment check admits attempts 0, 1 and 2, so at most three six-character ids
      // are tried before giving up.
      if (attempts++ >= 3) {
        break;
      }
      String profileId;
      try {
        profileId = (String)Class.forName("com.mirovel.mobile.sdk.android.library.security.RandomStringGenerator")
            .getMethod("nextString", new Class[]{int.class})
            .invoke(generator, new Object[]{Integer.valueOf(6)});
      } catch (final Throwable throwable) {
        throw rethrow(throwable.getCause());
      }
      final UserProfile userProfile = new UserProfile(profileId);
      if (!storage.existsInInternalStorage(userProfile.getProfileId())) {
        return userProfile;
      }
    }
    final byte b = ENCODED[42];
    // Reached only after three ids in a row were already present in storage.
    throw new RuntimeException(decode(b, b, b).intern());
  }

  public final void deleteProfile(final UserProfile userProfile) {
    storage.removeFromStorage(userProfile.getProfileId());
  }

  public final boolean profileExists(final UserProfile userProfile) {
    return storage.existsInInternalStorage(userProfile.getProfileId());
  }

  public final TreeSet<UserProfile> getAllProfiles() {
    final TreeSet<UserProfile> profiles = new TreeSet<>();
    // Every entry is taken to hold profile JSON. The TreeSet orders profiles by UserProfile's
    // natural ordering and ignores a later profile that compares equal to one already added.
    for (Map.Entry<String, ?> stringObjectEntry : storage.getAll().entrySet()) {
      profiles.add(gson.fromJson(stringObjectEntry.getValue().toString(), UserProfile.class));
    }
    return profiles;
  }

  /**
   * Produces 37-length*31 bytes: the first is seed*30+85, and each next one subtracts
   * ENCODED[position] and adds 3, with position first read at 9-offset*5.
   */
  private static String decode(short seed, byte length, byte offset) {
    final byte[] byArray = new byte[37 - length * 31];
    int value = seed * 30 + 85;
    int index = 0;
    int position = 8 - offset * 5;
    final int last = byArray.length - 1;
    while (true) {
      position++;
      byArray[index] = (byte) value;
      if (index == last) {
        return new String(byArray, 0);
      }
      index++;
      value = value - ENCODED[position] + 3;
    }
  }

  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
    throw (T) thrown;
  }

  static {
    // Assigned once during class initialization, before any static method can read the table.
    ENCODED = new byte[]{22, -53, -51, -68, 2, 22, -16, 14, 9, -22, 16, 2, -7, 10, 72, -81, 8, 82, -68, 5, -6, 12, -10, 20, -16, 18, 72, -82, 10, 8, -5, -1, 19, 72, -50, -27, 17, -10, 37, -31, 6, 12, 0, 0, 10};
  }

  private static final byte[] ENCODED;

}
