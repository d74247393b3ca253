/*
 * Builds per-profile stores backed by SharedPreferences: two AuthorizationAttemptsStorage
 * instances capped at the configured maximum PIN failures, a MobileAuthenticationEnrollment and a
 * KeyStoreWrapper. Each store gets a preferences name decoded from the byte table, and profileKey
 * adds a separator and the profile id to it for any non-default profile. Every create call wraps a
 * new SharedPreferencesStorage around that name, so stores made at different times for the same
 * profile read the same file. deleteAll clears the same four names the create methods use.
 */
package com.mirovel.mobile.sdk.android.library.internal;

import com.mirovel.mobile.sdk.android.library.internal.utils.SharedPreferencesStorage;
import com.mirovel.mobile.sdk.android.library.internal.security.storage.refreshtoken.AuthorizationAttemptsStorage;
import android.content.Context;

import com.mirovel.mobile.sdk.android.library.model.MirovelClientConfigModel;
import com.mirovel.mobile.sdk.android.library.model.entity.UserProfile;

public final class ProfileStorageFactory {

    private final Context context;
    /**
     * Each key field holds the same name that the matching create method rebuilds and passes to
     * profileKey.
     */
    private final String firstKey = decode((byte) encodedStrings[32], (byte) encodedStrings[57], (byte) encodedStrings[46]);
    private final String secondKey = decode(42, (byte) encodedStrings[57], (byte) encodedStrings[19]);
    private final String thirdKey = decode(55, (byte) encodedStrings[57], (byte) encodedStrings[13]);
    private final String fourthKey = decode((byte) (decodeKey & 0x15a), (byte) encodedStrings[57], (byte) encodedStrings[46]);
    private final int maxPinFailures;

    public ProfileStorageFactory(final Context context, final MirovelClientConfigModel configModel) {
        this.context = context;
        // The limit is read once, so later changes to the config model do not reach this factory;
        // a null model throws NullPointerException here.
        this.maxPinFailures = configModel.getMaxPinFailures();
    }

    public final AuthorizationAttemptsStorage createFirstStorage(final UserProfile profile) {
        return new AuthorizationAttemptsStorage(new SharedPreferencesStorage(context, profileKey(profile, decode((byte) encodedStrings[32], (byte) encodedStrings[57], (byte) encodedStrings[46]))), maxPinFailures);
    }

    public final AuthorizationAttemptsStorage createSecondStorage(final UserProfile profile) {
        return new AuthorizationAttemptsStorage(new SharedPreferencesStorage(context, profileKey(profile, decode(42, (byte) encodedStrings[57], (byte) encodedStrings[19]))), maxPinFailures);
    }

    public final MobileAuthenticationEnrollment createThirdStorage(final UserProfile profile) {
        return new MobileAuthenticationEnrollment(new SharedPreferencesStorage(context, profileKey(profile, decode(55, (byte) encodedStrings[57], (byte) encodedStrings[13]))));
    }

    public final KeyStoreWrapper createFourthStorage(final UserProfile profile) {
        return new KeyStoreWrapper(new SharedPreferencesStorage(context, profileKey(profile, decode((byte) (decodeKey & 0x15a), (byte) encodedStrings[57], (byte) encodedStrings[46]))));
    }

    /**
     * This list has to match the create methods; a store added there without a clear here would
     * survive profile deletion.
     */
    public final void deleteAll(final UserProfile profile) {
        new SharedPreferencesStorage(context, profileKey(profile, decode((byte) encodedStrings[32], (byte) encodedStrings[57], (byte) encodedStrings[46]))).clear();
        new SharedPreferencesStorage(context, profileKey(profile, decode(42, (byte) encodedStrings[57], (byte) encodedStrings[19]))).clear();
        new SharedPreferencesStorage(context, profileKey(profile, decode(55, (byte) encodedStrings[57], (byte) encodedStrings[13]))).clear();
        new SharedPreferencesStorage(context, profileKey(profile, decode((byte) (decodeKey & 0x15a), (byte) encodedStrings[57], (byte) encodedStrings[46]))).clear();
    }

    private static String profileKey(final UserProfile profile, final String key) {
        // A null or default profile uses the base name unchanged; any other profile gets the base
        // name, the decoded separator, then its profile id.
        boolean cond = null == profile || profile.isDefault();
        if (cond) {
            return key;
        } else {
            return key.concat(decode((byte) encodedStrings[19], (byte) encodedStrings[19], (byte) -encodedStrings[10])).concat(profile.getProfileId());
        }
    }

    // Decodes a string from the encoded table: count selects the table position, offset the length.
    private static String decode(int count, int multiplier, int offset) {
        // Length is 26 - offset; the first character is multiplier * 16 + 95, and each later one
        // adds the next table entry plus 3, starting at index 76 - count, so count 42 starts
        // reading at index 34.
        int max = 26 - offset;
        int i=0;
        int r5 = 76 - count - 1;
        // All four base names share the same multiplier argument, so they begin with the same
        // character.
        int r2=multiplier << 4;
        r2 += 95;
        byte[] chars = new byte[max];
        while (true) {
            chars[i] = (byte)r2;
            if (i == max -1) {
                return new String(chars, 0).intern();
            }
            i++;
            r5++;
            r2 += encodedStrings[r5] + 3;
        }
    }

    /**
     * Used only masked with 0x15a, as the table position for the fourth base name.
     */
    private static int decodeKey=237;
    private static final byte[] encodedStrings = {74,92,-115,120,-4,-12,-1,-1,2,-8,-25,15,-5,12,-16,12,-36,30,-8,0,-16,-4,-12,-1,-1,2,-8,-28,-12,6,-8,23,17,-9,-4,-12,-1,-1,2,-8,-28,34,-5,-14,-20,15,8,-15,-27,22,2,-48,48,-3,-18,5,0,1,-4,-4,-12,-1,-1,2,-8,-28,22,2,-48,48,-3,-18,5,0,1,-4};
}
