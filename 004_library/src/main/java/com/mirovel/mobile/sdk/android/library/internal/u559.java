package com.mirovel.mobile.sdk.android.library.internal;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashSet;

/**
 * Each loader caches its result and copies its holder's findings into a caller's target on every
 * call.
 */
final class u559 {
   private static final byte[] encoded = new byte[]{
         36,
         42,
         5,
         -77,
         -55,
         -13,
         6,
         -11,
         0,
         -8,
         6,
         -8,
         -1,
         -1,
         -17,
         -4,
         -68,
         -5,
         0,
         9,
         49,
         -71,
         -9,
         3,
         -4,
         12,
         -11,
         59,
         -54,
         -22,
         9,
         -6,
         5,
         51,
         -69,
         -5,
         0,
         -4,
         6,
         -24,
         18,
         48,
         -72,
         11,
         -1,
         -21,
         0,
         6,
         -14,
         -8,
         72,
         -34,
         -27,
         -17,
         -3,
         15,
         -9,
         -1,
         30,
         -40,
         -1,
         -1,
         -17,
         -4,
         6,
         12,
         -1,
         -18,
         40,
         -40,
         -8,
         -4,
         16,
         -16,
         8,
         -5,
         -1,
         -4,
         4,
         -4,
         -53,
         -2,
         38,
         1,
         -6,
         -46,
         42,
         -6,
         -46,
         43,
         -1,
         -50,
         -4,
         44,
         -7,
         3,
         -2,
         -3,
         -53,
         -5,
         -2,
         0,
         -2,
         -5,
         -5,
         -2,
         -4,
         -5,
         -48,
         -6,
         43,
         -5,
         -1,
         -50,
         -1,
         40,
         2,
         -52,
         40,
         6,
         -7,
         -2,
         -4,
         -6,
         -47,
         43,
         -47,
         37,
         5,
         -8,
         -46,
         -5,
         -2,
         -6,
         49,
         -9,
         -3,
         -5,
         -11,
         3,
         -8,
         0,
         -47,
         -3,
         -8,
         1,
         -3,
         43,
         -4,
         0,
         -55,
         48,
         -9,
         -44,
         42,
         2,
         -10,
         -5,
         1,
         1,
         -5,
         -54,
         45,
         -3,
         -5,
         -45,
         -3,
         -6,
         0,
         -68,
         -5,
         0,
         9,
         -6
   };
   // Known hash values that lines of the checked file are compared against
   static BigInteger keyOne;
   static BigInteger keyTwo;
   static BigInteger keyThree;

   private static String cachedValue;

   private static HashSet cachedSet;

   private static String cachedNames;

   private static final ufe73 valueHolderA;
   private static final ufe73 valueHolderB;
   private static final ufe73 valueHolderC;

   private static int seed;

   static {
      // seed must be set before hashBytes runs, since it builds a lookup name from seed & 0x17f.
      seed = 228;
      // (e & 1) + (e | 1) equals e + 1. A key text that is not hexadecimal makes the class fail to
      // initialize.
      keyOne = new BigInteger(decode(56, (short) 97, (byte) ((encoded[58] & 1) + (encoded[58] | 1))), 16);
      // ~x + (x << 1) equals x - 1, so offset is 35. (a & ~3) + (a | ~3) equals a - 4, so the
      // length is 31.
      short offset = (short) (~encoded[0] + ((encoded[0] & ~0) << 1));
      keyTwo = new BigInteger(decode((byte) encoded[20], offset, (byte) ((offset & ~3) + (offset | 0xfffffffc))), 16);
      // encoded[58] - -2 - 1 is encoded[58] + 1, the same length as keyOne's.
      keyThree = new BigInteger(decode((byte) -encoded[91], (short) 66, (byte) (encoded[58] - -2 - 1)), 16);
      cachedValue = null;
      valueHolderA = new ufe73();
      cachedNames = null;
      valueHolderB = new ufe73();
      cachedSet = null;
      valueHolderC = new ufe73();
   }

   /**
    * Only the first call does the work, and cachedSet is assigned before the file is read. Any
    * exception is swallowed, so whatever was gathered by then stays cached and is never retried.
    */
   public static HashSet loadSet(ufe73 target) {
      if (cachedSet == null) {
         cachedSet = new HashSet<>();
         try {
            File file = u2ce.ˋ(decode((byte) -encoded[124], (short) 152, (byte) -encoded[14]), valueHolderC);
            BufferedReader reader = new BufferedReader(new FileReader(file));
            String line;
            // Hash every line and keep only the hashes that match the known keys
            while ((line = reader.readLine()) != null) {
               // Sign 1 makes each digest a non-negative magnitude, so it compares equal to the
               // keys parsed from hexadecimal text. An empty digest becomes zero.
               cachedSet.add(new BigInteger(1, hashBytes(line)));
            }

            // This leaves at most three entries: the known keys that some line hashed to.
            cachedSet.retainAll(Arrays.asList(keyOne, keyTwo, keyThree));
         } catch (Exception e) {
         }
      }

      // The holder is filled only by the first call. Every call with a target copies ˋ and adds
      // the holder's ˊ entries to the target again.
      if (target != null) {
         target.ˋ = valueHolderC.ˋ;
         target.ˊ.addAll(valueHolderC.ˊ);
      }

      return cachedSet;
   }

   /**
    * An exception from the lookup reaches the caller and leaves cachedValue null, so the lookup
    * runs again.
    */
   public static String loadValue(ufe73 target) throws Exception {
      // A null result is not cached, so the lookup runs again on the next call.
      if (cachedValue == null) {
         cachedValue = u2ce.ˊ(decode(112, (short) encoded[8], (byte) encoded[83]), false, valueHolderA);
      }

      if (target != null) {
         target.ˋ = valueHolderA.ˋ;
         target.ˊ.addAll(valueHolderA.ˊ);
      }

      return cachedValue;
   }

   public static String loadNames(ufe73 target) {
      // An empty directory leaves cachedNames null, so the listing is redone on every call.
      if (cachedNames == null) {
         byte index = (byte) -encoded[124];
         short offset = (short) encoded[78];
         // File.list returns null when the path is not a readable directory, and names.length then
         // throws NullPointerException to the caller.
         String[] names = new File(decode(index, offset, (byte) offset)).list();
         int length = names.length;

         // Looks up a value for every entry of the directory and appends the non-empty ones
         for (int i = 0; i < length; i++) {
            String path = decode((byte) -encoded[124], (short) 157, (byte) encoded[2]) + names[i]
                  + decode((byte) -encoded[124], (short) 169, (byte) -encoded[94]);
            byte key = (byte) encoded[8];
            String value = u2ce.ˊ(path, decode(key, (short) (key | 0xa9), (byte) encoded[8]), valueHolderB);
            StringBuilder builder = new StringBuilder().append(cachedNames);
            String entry;
            // Entries with a null or empty value add nothing.
            if (!TextUtils.isEmpty(value)) {
               entry = value + decode((byte) -encoded[156], (short) 157, (byte) encoded[8]);
            } else {
               entry = "";
            }

            cachedNames = builder.append(entry).toString();
         }
      }

      if (target != null) {
         target.ˋ = valueHolderB.ˋ;
         target.ˊ.addAll(valueHolderB.ˊ);
      }

      return cachedNames;
   }

   /**
    * Any failure other than an unknown algorithm leaves here unchecked through rethrow.
    */
   private static byte[] hashBytes(String text) {
      try {
         byte index = (byte) -encoded[3];
         // The algorithm name and the class and method names below are decoded at run time and
         // used through reflection.
         String algorithm = decode(index, (short) (index | 0x20), (byte) encoded[116]);
         MessageDigest digest;
         try {
            digest = (MessageDigest) Class.forName(decode(106, (short) 135, 26))
                  .getMethod(decode(103, (short) 107, (byte) -encoded[156]), String.class)
                  .invoke(null, algorithm);
         } catch (Throwable e) {
            // Method.invoke wraps whatever the target throws in InvocationTargetException, so the
            // cause is rethrown. This lets NoSuchAlgorithmException reach the handler below.
            throw e.getCause();
         }

         // getBytes uses the platform default charset, so hashes of non-ASCII lines depend on it.
         digest.update(text.getBytes());
         try {
            return (byte[]) Class.forName(decode(106, (short) 135, 26))
                  .getMethod(decode((byte) (seed & 0x17f), (short) 162, (byte) encoded[2]), (Class<?>[]) null)
                  .invoke(digest, (Object[]) null);
         } catch (Throwable e) {
            // A Throwable without a cause makes this throw null, which raises
            // NullPointerException. The outer handler passes that on.
            throw e.getCause();
         }
      } catch (NoSuchAlgorithmException e) {
         return new byte[0];
      } catch (Throwable e) {
         throw rethrow(e);
      }
   }

   // Rebuilds a string from the encoded table: each next character is the previous one minus the table entry minus 3
   private static String decode(int value, short offset, int length) {
      byte[] src = encoded;
      int key = 172 - offset;
      int count = length + 1;
      byte[] dest = new byte[count];
      int i = 0;

      while (true) {
         key++;
         dest[i] = (byte) value;
         if (++i == count) {
            break;
         }

         // Wraps are harmless here, since only the low eight bits are stored.
         value = value - src[key] - 3;
      }

      // With hibyte 0, each byte becomes the char holding its low eight bits.
      return new String(dest, 0).intern();
   }

   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
