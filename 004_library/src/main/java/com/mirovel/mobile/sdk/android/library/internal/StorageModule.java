/*
 * Provides three scoped storage objects for injection: a FlagStorage and two
 * SharedPreferencesStorage instances, named mirovelClientCredentials and mirovelProfiles. Each of
 * the two opens a preferences file whose name decodeString builds from ENCODED_DATA, and the file
 * each one opens depends only on the seed arguments it passes.
 */
package com.mirovel.mobile.sdk.android.library.internal;

import android.content.Context;

import com.mirovel.mobile.sdk.android.library.internal.utils.SharedPreferencesStorage;

import javax.inject.Named;

public final class StorageModule {

    @Scoped
    @Named("mirovelClientCredentials")
    static SharedPreferencesStorage createClientCredentialsStore(final Context context) {
        // seed keeps its initial 235, and 235 & 5 is 1, so offset is 1.
        final byte offset = (byte)(seed & 5);
        final byte value = ENCODED_DATA[4];
        return new SharedPreferencesStorage(context, decodeString(offset, value, value).intern());
    }

    @Scoped
    @Named("mirovelProfiles")
    static SharedPreferencesStorage createProfilesStore(final Context context) {
        byte b = ENCODED_DATA[4];
        return new SharedPreferencesStorage(context, decodeString(b, (byte)(b+1), ENCODED_DATA[4]).intern());
    }

    @Scoped
    static FlagStorage createAppResources(final Context context) {
        return new FlagStorage(context);
    }

    /**
     * The name has 24 minus nine times lengthSeed chars, and its first char is 111 minus three
     * times valueSeed. Each later char adds data[dataIndex] minus 1, reading from offsetSeed*14+4,
     * so an offset of 1 starts at index 18.
     */
    private static String decodeString(short offsetSeed, int lengthSeed, short valueSeed) {
        byte[] decoded = new byte[(24-(lengthSeed*9))];
        int index = 0;
        int value = 111-(3*valueSeed);
        int dataIndex = (offsetSeed*14)+4;
        byte[] data = ENCODED_DATA;

        while(true) {
            decoded[index] = ((byte)value);

            if (index == ((decoded.length)-1)) {
                break;
            }

            index++;
            value = (value +((data[dataIndex]))-1);
            dataIndex++;
        }

        return new String(decoded, 0);
    }

    private static int seed = 235;

    private static final byte[] ENCODED_DATA = {  6
, -46, 124, 2, 0, -8, 3, 3, 6, -4, -24, 35
, -2, -8, 4, 4, -6, 15, 0, -8, 3, 3, 6
, -4, -37, 42, -2, -3, 10, 7, -48, 48, -12, 0, 2
, 10, 7, -10, -7, 12, 8};
}
