/*
 * Holds one profile identifier that has to match a pattern before it is stored, and bases
 * equality, hashing and ordering on that identifier. The error text, the pattern and the string
 * used by isDefault are rebuilt at run time by decode from the shared ENCODED table.
 */
package com.mirovel.mobile.sdk.android.library.model.entity;

public final class UserProfile implements Comparable<UserProfile> {

    public static final String DEFAULT_PROFILE_ID = "static";

    private String profileId;

    public UserProfile(final String profileId) {
        // Going through the setter means a constructed instance never holds a null or non-matching
        // identifier, because failures throw instead of assigning.
        setProfileId(profileId);
    }

    public final String getProfileId() {
        return profileId;
    }

    public final void setProfileId(final String profileId) {
        if (isValidProfileId(profileId)) {
            this.profileId = profileId;
        } else {
            // The exception text is rebuilt by decode rather than stored as a literal.
            throw new IllegalArgumentException(decode((byte) (ENCODED[18] - 1), (byte) ENCODED[33], (byte) (ENCODED[4] - 1)).intern());
        }
    }

    @Override
    public final int compareTo(final UserProfile another) {
        // Uses plain lexicographic String order, so a null argument throws NullPointerException.
        return profileId.compareTo(another.getProfileId());
    }

    public final boolean isDefault() {
        byte first = (byte) (ENCODED[4] - 1);
        byte second = first;
        // Equality is called on the rebuilt string, and profileId is never null after
        // construction.
        return decode(first, second, (byte) (second | 0x33)).intern().equals(profileId);
    }

    @Override
    public final boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        // The class is final, so the getClass comparison behaves the same as an instanceof check.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final UserProfile that = (UserProfile) o;

        return profileId.equals(that.profileId);
    }

    @Override
    public final int hashCode() {
        return profileId.hashCode();
    }

    private boolean isValidProfileId(final String profileId) {
        if (profileId == null) {
            return false;
        }
        // String.matches has to cover the whole identifier, not just part of it; the pattern is
        // rebuilt on every call, and its first argument depends on the mutable static key.
        return profileId.matches(decode((byte) (key & 0x3a), (byte) ENCODED[44], (short) 43).intern());
    }

    // Rebuilds an obfuscated string from the deltas stored in ENCODED.
    private static String decode(int base, int index, short lengthKey) {
        // The first output byte is 115 - base and the length is 57 - lengthKey. Each later byte
        // adds the next table entry, counted from index + 4, to the byte before it. For example,
        // when lengthKey is 55 the result holds 115 - base, then that value plus ENCODED[index +
        // 4].
        int current = 115 - base;
        int position = 0;
        int length = 57 - lengthKey;
        byte[] data = ENCODED;
        index += 4;
        byte[] result = new byte[length];
        length--;
        int previous = 0;
        int delta = 0;
        int emit;
        if (data == null) {
            previous = index;
            delta = length;
            emit = 0;
        } else {
            emit = 1;
        }
        while (true) {
            if (emit != 0) {
                result[position] = (byte) current;
                if (position++ == length) {
                    // With a high byte of 0, this String constructor maps each byte to the char
                    // code 0 to 255.
                    return new String(result, 0);
                }
                previous = current;
                delta = data[index];
                emit = 0;
                continue;
            }
            current = previous + delta;
            index++;
            emit = 1;
        }
    }

    private static final byte[] ENCODED = new byte[] {110, -34, 75, -12, 1, -19, 19, -11, -6, 6, -52, 77, -57, -20, 45, -42, -3, 12, 36, 30, -69, 71, 34, -3, -9, 3, 3, -7, -28, 27, -68, 72, -7, 18, -83, 84, -5, -79, 66, 3, -69, 22, -9, 54, 5, -7, 17, -17, 2, 17, -15, 13, 1, -83, 76, 3, -1, -7, -71, 65, 11, 4, -8, -7, 13, 7, -8, -8, 13, -9, -6, -67, 83, 1, -2, -9, 5, -7};

    /**
     * It is read only through the mask in isValidProfileId.
     */
    private static int key = 221;
}
