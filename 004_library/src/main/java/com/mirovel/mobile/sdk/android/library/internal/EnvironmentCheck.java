package com.mirovel.mobile.sdk.android.library.internal;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Each check takes a bit mask and returns it with some bits XORed, so results can be chained
 * through one int. Bit 0 marks a detection and bit 1 a debuggable app or a failed check.
 */
public final class EnvironmentCheck {

    private static final byte[] ENCODED = {93, 5, 69, 30, -2, 9, -9, 13, -17, 19, -15, -34, 34, 13, 2, -11, -3, 3, -6, -2, 19, -15, -9, 21,
            -21, -51, 69, -14, -2, 18, -3, -9, 11, 5, -75, 53, 2, 13, 2, -70, 42, -35, -5, 9, 10, 34, 13, 2, -11,
            -3, 3, -6, -2, 19, -15, 13, -10, 14, -3, -6, -5, -54, 65, 4, -69, 22, 33, -3, 19, -14, 13, -10, 14, -3,
            -6, -5, -54, 53, 12, -1, 6, -15, 9, 6, -70, 66, -3, -63, 34, 17, 2, 8, -10, 6, -2, -28, 37, -8, 9, -2,
            15, -36, 17, 2, 8, -10, 6, -2, -28, 37, -8, 9, -2, 15, -33, 34, -19, 8, -5, -2, 17, -28, -35, -5, 0, 32,
            34, -9, 5, -11, 6, 7, -15, 11, -5, -45, 55, -5, -15, -36, 49, 0, -17, 24, 10, -47, 33, -3, 19, -14, 0,
            -2, 13, -47, 44, -1, 0, -9, -2, 17, -15, -1, 13, -10, 14, -3, -6, -5, -54, 53, 12, -1, 6, -15, 9, 6,
            -70, 66, -3, -63, 37, 22, -2, 7, -13, 19, 1, -3, -13, 11, -17, 4, 45, -10, 14, -3, -6, -5, -68, 36, 33,
            -3, 19, -14, -59, 35, -18, 4, 45, -10, 14, -3, -6, -5, -56, 23, -6, 24, -2, -2, 15, -36, 17, 2, 8, -10,
            6, -2, -23, 19, 12, -8, -10, -2, 7, -13, 19, 1, -3, -13, 14, -2, 15, -43, 37, 5, 1, -19, 13, -11, 2, -2,
            15, -51, 47, 0, -4, -3, -6, -2, 19, -11, 6, -1, -37, 37, -8, 9, -2, 15, -36, 17, 2, 8, -10, 6, -2, -24,
            20, 13, -13, 6, -2, 13, -9, 21, -21, 23, -74, 69, -14, -2, 18, -3, -9, 11, 5, -75, 51, 20, -1, -12, -58,
            74, -67, -5, 0, -2, 42, -35, -5, 0, 32, 34, -9, 5, -11, 6, 7, -15, 11, 13, -10, 14, -3, -6, -5, -54, 53,
            12, -1, 6, -15, 9, 6, -70, 21, 44, -1, 6, -15, 19, -4, -9, 21, -21, -51, 69, -14, -2, 18, -3, -9, 11, 5,
            -75, 53, 2, 13, 2, -70, 21, 34, 13, 2, -11, -3, 3, -6, -2, 19, -15, -31, 27, 2, 17, -5, 3, 7, 13, -10,
            14, -3, -6, -5, -54, 53, 12, -1, 6, -15, 9, 6, -70, 66, -3, -63, 34, 17, 2, 8, -10, 6, -2, -24, 20, 13,
            -13, 6, -2, 13, -42, 7, -5, 9};

    // Flips bit 1 of the given value when the application is debuggable.
    public static int checkDebuggableFlag(Context context, int index) {
        ApplicationInfo applicationInfo;
        try {
            applicationInfo = (ApplicationInfo) Class.forName(decode((short) 316, (byte) ENCODED[3], (byte) ENCODED[29]))
                .getMethod(decode((short) 246, (byte) ENCODED[199], (byte) ENCODED[7]), null)
                .invoke(context, null);
        } catch (Throwable e) {
            // Passes on the exception from inside the invoked method, unwrapped from reflection.
            throw new IllegalStateException(e.getCause());
        }
        // FLAG_DEBUGGABLE is 1 << 1, so only bit 1 can change. For example, index 5 on a
        // debuggable app gives 7.
        return index ^ (applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE);
    }

    // Flips bit 0 when the reflective call reports true or leaves entries in the registry; flips bit 1 on failure.
    public static int checkRegistry(int index) {
        try {
            final HookRegistry tMethods = new HookRegistry();

            // The registry is handed to the reflective call, which may record entries in it.
            Object result = ReflectionHelper.invokeMethod(decode((short) 139, (byte) (ENCODED[96] + 1), (byte) ENCODED[57]), Class.forName(decode((short) (ENCODED[298] - 1), (byte) ENCODED[3], (byte) ENCODED[32])),
                tMethods);

            // A null result fails unboxing and a non-Boolean result fails the cast. Both
            // exceptions are caught below and flip bit 1.
            if ((Boolean) result) {
                return index ^ 0x0001;
            }
            // Even a false result counts as a detection when entries were recorded.
            if (!tMethods.entries.isEmpty()) {
                return index ^ 0x0001;
            }
            return index;
        } catch (Exception e) {
            // Failure flips bit 1 instead of bit 0, so the caller can tell "could not check" apart
            // from "detected".
            return index ^ 0x0002;
        }
    }

    // Parses each element of a looked-up array and flips bit 0 when one of them matches the expected object.
    public static int checkExpectedEntry(Context context, int index) {
        try {
            String argument = decode((short) 184, ENCODED[124], ENCODED[124] | 26);
            Context target = null;
            Object expected = null;
            try {
                // The expected object is built once before the loop, and its equals decides every
                // comparison.
                expected = Class.forName(decode((short) 279, (short) 39, (byte) ENCODED[66])).getDeclaredConstructor(String.class).newInstance(argument);
                target = context;
            } catch (Throwable e) {
                throw e.getCause();
            }

            try {
                Class.forName(decode((short) 316, (byte) ENCODED[3], (byte) ENCODED[29]))
                    .getMethod(decode((short) 263, (byte) ENCODED[199], (byte) ENCODED[78]), null)
                    .invoke(target, null);
            } catch (Throwable e) {
                throw e.getCause();
            }

            Object manager = null;
            try {
                manager = Class.forName(decode((short) 316, (byte) ENCODED[3], (byte) ENCODED[29]))
                    .getMethod(decode((short) 263, (byte) ENCODED[199], (byte) ENCODED[78]), null)
                    .invoke(target, null);
            } catch (Throwable e) {
                throw e.getCause();
            }

            Object contextValue = null;
            try {
                contextValue = Class.forName(decode((short) 316, (byte) ENCODED[3], (byte) ENCODED[29]))
                    .getMethod(decode((short) 214, (byte) ENCODED[199], (byte) ENCODED[5]), null)
                    .invoke(context, null);
            } catch (Throwable e) {
                throw e.getCause();
            }

            Object lookupResult = null;
            try {
                lookupResult = Class.forName(decode((short) 374, (byte) ENCODED[3], (byte) -ENCODED[95]))
                    .getMethod(decode((short) (ENCODED[0] + 1), (byte) ENCODED[199], (byte) ENCODED[5]), String.class, int.class)
                    .invoke(manager, contextValue, 64);
            } catch (Throwable e) {
                throw e.getCause();
            }

            // The offset is 161 | 0x42 = 227.
            Object[] elements = (Object[]) Class.forName(decode((short) ENCODED[62], (byte) ENCODED[3], (byte) (ENCODED[3] - 5))).getField(decode((short) (seed | 0x42), (byte) (ENCODED[140] - 1), (byte) ENCODED[1])).get(lookupResult);
            int position = 0;
            // An empty array skips the loop and returns index unchanged.
            while (position < elements.length) {
            	final Object element = elements[position];

                String typeName = decode((short) 406, (byte) ENCODED[23], (byte) ENCODED[124]);

                Object instance = null;
                try {
                    instance = Class.forName(decode((short) 338, (short) 39, (byte) ENCODED[125]))
                        .getMethod(decode((short) 236, (byte) ENCODED[199], (byte) ENCODED[80]), String.class)
                        .invoke(null, typeName);
                } catch (Throwable e) {
                    throw e.getCause();
                }

                byte[] elementBytes = null;
                try {
                    // The offsets are 161 - 4 = 157 and 161 & 967 = 129.
                    elementBytes = (byte[]) Class.forName(decode((short) (seed - 3 - 1), (byte) ENCODED[3], (byte) ENCODED[215]))
                        .getMethod(decode((short) (seed & 967), (byte) ENCODED[140], (byte) ENCODED[80]), null)
                        .invoke(element, null);
                } catch (Throwable e) {
                    throw e.getCause();
                }

                InputStream elementStream = null;
                elementStream = new ByteArrayInputStream(elementBytes);

                Object parsed = null;
                try {
                    parsed = Class.forName(decode((short) 338, (short) 39, (byte) ENCODED[125]))
                        .getMethod(decode((short) ENCODED[79], (byte) ENCODED[199], (byte) ENCODED[57]), InputStream.class)
                        .invoke(instance, elementStream);
                } catch (Throwable e) {
                    throw e.getCause();
                }

                Object parsedValue = null;
                try {
                    parsedValue = Class.forName(decode((short) ENCODED[89], (short) 39, (byte) (ENCODED[3] - 1)))
                        .getMethod(decode((short) 107, (byte) ENCODED[199], (byte) ENCODED[29]), null)
                        .invoke(parsed, null);
                } catch (Throwable e) {
                    throw e.getCause();
                }

                boolean found = false;
                if (expected.equals(parsedValue)) {
                    found = true;
                }

                // The loop stops at the first match, so bit 0 flips at most once.
                if (found) {
                    return index ^ 0x0001;
                }
                position++;
            }
        } catch (Throwable e) {
            // Unlike checkRegistry, any failure here leaves index unchanged, so it reads the same
            // as no match.
            return index;
        }
        return index;
    }

    /**
     * Declared after the methods, but static initialization finishes before any method runs, so
     * decode always sees 161.
     */
    private static int seed = 161;

    // Rebuilds a string from ENCODED: the first byte is start + 67, each next one adds the following delta.
    private static String decode(short offset, short start, int length) {
        // The position moves forward before each read, so the first delta comes from offset + 5.
        int position = offset + 4;
        int index = -1;
        // (a | b) * 2 - (a ^ b) equals a + b. So shifted is start - 33 and value is start + 67,
        // e.g. start 10 gives 77.
        int shifted = ((start | -33) << 1) - (-33 ^ start);
        int value = ((shifted | 100) << 1) - (shifted ^ 100);
        byte[] source = ENCODED;
        // Produces length + 5 characters from length + 4 deltas at offset + 5 through offset +
        // length + 8. That range must lie inside ENCODED.
        byte[] result = new byte[length + 5];
        int last = result.length - 1;
        while (true) {
            position++;
            index++;
            // The running sum is truncated to a byte at each step.
            result[index] = (byte) value;
            if (index == last) {
                break;
            }
            value = value + source[position];
        }
        // With a high byte of 0, each byte b becomes char b & 0xFF and no charset is applied.
        // intern returns the canonical instance.
        return new String(result, 0).intern();
    }
}
