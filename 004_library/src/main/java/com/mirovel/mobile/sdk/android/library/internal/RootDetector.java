/*
 * Computes an environment score by running checks in a fixed order: a first name list, string
 * values read through the context, values read from an object obtained by reflection, a second
 * name list, named values, one property string, and the network interface names. Each helper
 * returns the caller's score unchanged when nothing applies, or the score XORed with a constant
 * chosen by that check when a finding or failure applies. detect returns the first changed score
 * after passing it through filterScore, unless that yields -1, in which case the next check runs.
 * Every string the checks compare against is rebuilt once by decode from the delta table and kept
 * in static arrays. A single static ufe73 instance is passed to every helper call.
 */
package com.mirovel.mobile.sdk.android.library.internal;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.lang.reflect.InvocationTargetException;
import java.net.NetworkInterface;
import java.util.Enumeration;

/**
 * Runs a series of environment checks and folds each finding into the given score.
 */
public final class RootDetector {

  /**
   * Added to 4 to form the seed of several decode calls and OR-ed into some offsets; for example
   * 105 | 0x14 gives offset 125, so decode's position starts at 1456 and its first delta is
   * TABLE[1457].
   */
  private static final int SEED_BASE = 105;
  // Encoded string data read by decode().
  private static final byte[] TABLE = new byte[]{57, -63, -29, -123, -1, -63, 68, 4, -1, -9, 19, -16, 19, -68, 65, -10, 15, 9, -13, -3, 4, 19, 3,
      -1, -11, 15, 0, 17, -31, 24, 6, -24, 20, 15, -7, -6, 13, -28, 41, -6, -9, 5, 15, 0, 11, -7, 15, -7, -4,
      -2, 27, -62, 0, -5, 70, -13, 9, -10, 27, -62, 0, -5, 58, 0, 11, -7, 15, -7, -4, -2, 27, -62, 0, 3, -7,
      3, 5, -1, 1, 5, 1, 1, 2, 2, 2, 9, -1, -2, 1, 9, -3, 0, 15, -8, 16, -1, -4, -3, -52, 68, -9, 15, -3, -2,
      12, 2, -8, 8, 1, -62, 38, -11, -2, 5, 29, -13, -6, 9, 1, -7, 28, -10, 3, -17, 21, -13, -1, -63, 68, 4,
      -1, -9, 19, -16, 19, -68, 65, 4, -9, 3, 9, -1, -63, 54, 21, -10, 5, -6, -52, 58, 5, 7, -5, 0, 15, 0, 4,
      -7, 7, 8, -1, -63, 54, 21, -10, 5, -6, -52, 68, 4, -1, -9, 19, -16, 19, 6, 2, 2, 2, -1, 1, 6, 2, 2, 1,
      -1, -63, 54, 15, 2, 7, -6, 5, -12, 5, 3, 15, 0, 17, -31, 36, -17, 19, -14, 17, -7, -5, 5, 15, -39, 29,
      63, 43, 8, -5, -8, -66, 71, 17, -10, -54, 63, 43, 8, -5, -8, -66, 79, -10, 21, -15, 7, 3, 7, -5, -69,
      70, -1, 21, -17, -36, -25, 0, 11, -7, 15, -7, -4, -50, 73, -18, 15, 11, -62, 0, 60, -63, 73, -18, 15,
      11, -62, 0, 60, -10, 10, 10, -69, 60, 17, -71, 65, -10, 10, 7, -1, -4, 22, -4, 7, -3, 13, -68, 71, 5,
      -17, -51, 69, -10, 10, 10, -70, 69, 4, -1, 3, 5, 15, -8, 16, -1, -4, -3, -52, 55, 14, 1, 8, -13, 11, 8,
      -68, 23, 46, 1, 8, -13, 21, -2, 13, -15, 13, 2, 5, -10, -51, 59, 10, -1, -6, 4, 5, 12, -9, -56, 71, -2,
      6, 2, 2, 2, -1, 1, 6, 2, 2, 5, 6, 2, 2, 2, -1, 1, 6, 2, 2, 3, -25, -1, -63, 54, 21, -10, 5, -6, -52, 56,
      7, 12, -1, -2, -9, 26, -73, 61, -3, 6, 2, 2, 2, -1, 1, 6, 2, 3, -4, 6, 2, 2, 2, -1, 1, 6, 2, 3, -2, 6,
      2, 2, 2, -1, 1, 6, 2, 3, 0, -18, 15, 11, -62, 0, -1, -63, 63, -4, 15, -2, -7, 9, -60, 53, 15, -8, 16,
      -1, -4, -3, -52, 69, -10, 10, 10, -15, 75, 7, -76, 72, 5, 5, -5, -41, -24, 42, 10, -7, -9, 21, -3, 5,
      -80, 69, 7, -1, 0, 10, -73, 15, -11, 86, -13, 9, -5, 13, -6, 9, 1, 13, -87, 79, -10, 15, -11, 8, 0, 15,
      -80, 69, 7, -1, 0, 10, -59, 0, 17, -49, 49, 2, -2, -1, -4, 0, 21, -9, 8, 1, -41, 46, 1, 8, -13, 21, -2,
      0, 11, -7, 15, -7, -4, -50, 58, 10, 2, -6, 7, -5, -4, 22, -13, 9, -58, 58, 0, 11, -7, 15, -7, -4, 73,
      36, -1, 3, -9, 15, 4, 7, -87, 42, -1, -6, 4, 5, 12, -9, 6, 2, 2, 2, -1, 1, 6, 2, 3, 2, 6, 2, 2, 2, -1,
      1, 6, 2, 3, 4, 6, 2, 2, 2, -1, 1, 6, 2, 4, -3, 42, 10, -7, -9, 21, -3, 5, -80, 69, 7, -1, 0, 10, -73,
      15, -11, 40, 37, 5, -5, 16, -81, 85, -14, 0, 15, -62, 72, 8, -9, 8, 2, 0, 1, -52, 6, 2, 2, 2, -1, 1, 6,
      2, 4, -5, 0, 1, 4, 6, -4, 2, 2, 2, 2, 2, 2, 2, 2, 2, -1, -63, 63, -4, 15, -2, -7, 9, -60, 69, -10, 10,
      10, -69, 59, 7, -5, 16, 6, 2, 2, 2, -1, 1, 6, 2, 4, 1, 6, 2, 2, 2, -1, 1, 6, 2, 4, -1, 2, 2, 2, 2, 2, 2,
      2, 2, 2, 2, 2, 2, 2, 2, -5, -1, 5, 3, 10, -7, 10, -1, -6, 4, 5, 12, -9, -1, -63, 68, 4, -1, -9, 19, -16,
      19, -68, 54, 18, -15, 15, -8, 42, 10, -7, -9, 21, -3, 5, -80, 69, 7, -1, 0, 10, -73, 15, -11, 54, 19, 9,
      -5, 13, -6, 9, 1, 13, -87, 79, -10, 15, -11, 8, 0, 15, -80, 86, -13, 16, 3, 1, -81, 85, -6, 0, 9, 2, -9,
      1, -54, -10, 78, -9, 4, 10, 0, 7, -5, -69, 82, -9, 15, -3, -2, 12, 2, -8, 8, 1, -62, 6, 2, 2, 2, -1, 1,
      6, 2, 4, 3, -1, -63, 68, 4, -1, -9, 19, -16, 19, -68, 56, 3, 19, -11, -4, 4, -6, 9, 1, -7, -10, 10, 10,
      -69, 71, -11, -54, 64, -7, 3, -3, 7, 3, 11, 7, -8, 13, 7, 3, 3, 3, 3, 3, 3, 3, 3, 3, -6, 3, 3, 3, 3, 42,
      10, -7, -9, 21, -3, 5, -80, 69, 7, -1, 0, 10, -73, 15, -11, 70, 3, 19, -11, -4, 4, -67, 75, 7, -8, 7,
      -4, 0, 21, -9, 7, -5, -69, 72, 5, 5, -5, 16, -81, 69, 7, -1, 0, 10, -59, 42, 10, -7, -9, 21, -3, 5, -80,
      69, 7, -1, 0, 10, -73, 15, -11, 80, -7, 17, 5, -6, 5, -5, -73, 75, 7, 8, -13, 15, -10, -3, 4, 4, 16,
      -81, 69, 7, -1, 0, 10, -59, 6, 2, 2, 2, -1, 1, 6, 2, 5, -2, 6, 2, 2, 2, -1, 1, 6, 2, 5, -6, -1, -63, 60,
      -5, 19, -12, 21, -20, 19, -11, 6, 2, 2, 2, -1, 1, 6, 2, 5, -4, 0, 17, -36, 25, 17, 5, -6, 5, -5, -32,
      39, 8, -13, 15, -10, -3, 4, 4, 16, -13, 16, 3, -69, 70, 8, -4, -66, 55, 3, 19, -11, -4, 4, 16, -66, 73,
      -11, 11, 4, 3, -18, 13, -59, 64, -2, 12, -14, -50, 52, 15, -8, 16, -1, -4, -3, -3, 4, 5, 0, -13, 9, 0,
      11, -7, 15, -7, -4, -50, 70, -13, 9, -58, 58, 0, 11, -7, 15, -7, -4, -49, 1, 9, -3, 2, 1, 3, 4, 47, -42,
      49, 2, 3, -51, 1, 0, 17, -31, 40, -4, 3, -13, 10, -24, 20, 15, 6, -11, -4, 4, -18, 15, 11, -62, 0, 60,
      42, 10, -7, -9, 21, -3, 5, -80, 69, 7, -1, 0, 10, -73, 15, -11, 69, 15, 7, -83, 75, 7, -6, 11, -77, 69,
      7, -1, 0, 10, -59, 63, 43, 8, -5, -8, -66, 86, -3, -2, -4, 11, -50, -24, 0, 17, -38, 31, 7, -7, -50, 31,
      41, -6, -9, 5, 15, 17, -10, -54, 70, 8, -4, -66, 55, 3, 19, -11, -4, 4, 16, -66, 70, 8, -4, 3, -13, 10,
      -60, 54, 15, 7, -68, 54, 15, 7, -67, 1, 54, 15, 7, -13, 14, -11, 14, 63, 43, 8, -5, -8, -66, 41, 42, -1,
      -6, 4, 5, 12, -9, 60, 7, -3, 13, -68, 59, 10, -1, -6, 4, 5, 12, -9, -56, 70, -13, -10, 10, 10, -69, 71,
      -11, -54, 58, -3, 12, -4, -4, 6, 0, 14, -6, 15, -15, 17, -7, 2, -11, 27, -62, 0, 0, 11, -7, 15, -7, -4,
      55, 3, 19, -69, 70, -2, -10, 10, -4, 17, -67, 68, -10, 10, 10, -15, 70, 8, -4, 3, -13, 10, -60, 63, -1,
      -5, -49, 63, -1, -5, 3, -2, 16, -10, 13, 2, 5, -10, -2, 7, 3, -1, 21, -12, -6, 20, -10, 10, 10, -69, 71,
      -2, 55, 3, 19, -69, 70, -2, -10, 10, -4, 17, -67, 58, 0, 11, 13, -19, 85, -9, 9, 8, -7, -6, -66, 74, -5,
      23, -15, -67, 68, 5, 2, 11, -76, 71, 10, 5, 6, 7, -73, 0, 17, -36, 25, 17, 5, -6, 5, -5, -26, 35, -9,
      15, -15, 21, -3, 5, -34, 21, 14, -6, 67, 4, -1, -10, -50, 70, -12, 9, -4, -53, 64, -10, 17, 5, 67, 4,
      -1, -10, -50, 60, 8, 3, 1, 5, 4, 1, 42, 10, -7, -9, 21, -3, 5, -80, 69, 7, -1, 0, 10, -73, 15, -11, 40,
      37, 5, -5, -67, 86, -3, -2, -4, 11, -76, 85, -14, 0, 15, -62, 10, 10, -7, -9, 21, -3, 5, 42, 10, -7, -9,
      21, -3, 5, -80, 69, 7, -1, 0, 10, -73, 15, -11, 85, 8, -4, 3, -13, 10, -75, 82, 4, -1, 3, -9, 15, 4, -9,
      -2, 16, -81, 69, 7, -1, 0, 10, -59, 70, 8, -4, -66, 68, -10, 10, 10, -20, 23, 0, -15, 4, 4, 67, 4, -1,
      -10, -50, 54, 15, 7, -10, 7, -6, 11, 56, 2, -68, 28, -1, -63, 63, -4, 15, -2, -7, 9, -60, 69, -10, 10,
      10, -1, -63, 71, -12, 0, 20, -1, -11, 55, 3, 19, -69, 68, -10, 10, 10, -20, 19, -5, 9, -9, 47, -8, 16,
      -1, -4, -3, 70, 8, -4, 3, -13, 10, -60, 53, 9, 7, -61, 68, -10, 10, 10, -70, 69, 4, -1, 3, 5, 32, 11,
      13, -10, 4, 7, -9, 8, 1, 55, 3, 19, -69, 70, -2, -10, 10, -4, 17, -67, 53, 1, 20, -12, -1, 1, 15, -8,
      -3, 10, 0, 11, 13, -19, 0, 17, -46, 35, 19, -11, -4, 4, -26, 29};
  /**
   * Searched by u2ce.ˊ in detect's fourth step; the returned index i, non-negative when found,
   * becomes the XOR constant 0x82 + i, so the third name gives score ^ 132.
   */
  private static final String[] INDICATOR_NAMES;
  /**
   * Searched first in detect; only a non-negative index matters, and the position itself is not
   * folded into the score.
   */
  private static final String[] PRIMARY_NAMES;
  /**
   * Keys read through the context in detect's scan; an entry whose ˋ is null counts as a hit
   * whenever its value is non-empty, otherwise any contained string from ˋ counts.
   */
  private static final u5d9[] CONTEXT_CHECKS;
  /**
   * Entries for checkServiceValues: each ˊ is read from the reflected object and the result is
   * compared, ignoring case, with every string in ˋ.
   */
  private static final u5d9[] SERVICE_CHECKS;
  /**
   * Entries for checkNamedValues: each ˊ is passed to u2ce.ˎ and the returned string is searched
   * for every substring in ˋ.
   */
  private static final u5d9[] VALUE_CHECKS;
  /**
   * Created in the static initializer and handed to every u2ce call and to filterScore; it is not
   * final, so reassigning it changes all later checks.
   */
  private static ufe73 filter;

  static {
    // This block runs after TABLE's initializer because static initializers execute in textual
    // order; moving it above TABLE would make decode read a null array.
    INDICATOR_NAMES = new String[]{
        decode(TABLE[217], (short) 389, TABLE[94]),
        decode(TABLE[217], (short) TABLE[1315], TABLE[36]),
        decode(TABLE[217], (short) TABLE[972], TABLE[972]),
        decode(TABLE[217], (short) 290, TABLE[94]),
        decode(TABLE[217], (short) 342, TABLE[94]),
        decode(TABLE[217], (short) TABLE[1315], TABLE[36]),
        decode(TABLE[217], (short) (SEED_BASE | 0x14), TABLE[305]),
        decode(TABLE[217], (short) TABLE[304], TABLE[124]),
        decode(TABLE[217], (short) 326, TABLE[200])};
    PRIMARY_NAMES = new String[]{decode(TABLE[217], (short) 438, TABLE[1341]),
        decode(TABLE[217], (short) 590, TABLE[200])};
    // Index i becomes the XOR constant i + 10, so entry 0 yields score ^ 10 and the last of the 17
    // entries yields score ^ 26.
    CONTEXT_CHECKS = new u5d9[]{
        new u5d9(decode(TABLE[7], (short) 1578, TABLE[277]), decode(TABLE[1056], (short) -TABLE[1348], TABLE[17]),
            decode(TABLE[78], (short) 898, TABLE[30])),
        new u5d9(decode(TABLE[7], (short) 792, TABLE[94]), decode(TABLE[26], (short) (TABLE[26] | 0x1f8), TABLE[30]),
            decode(TABLE[16], (short) 348, TABLE[30])),
        new u5d9(decode(TABLE[7], (short) 1456, TABLE[16]), decode(TABLE[22], (short) 554, TABLE[82]),
            decode(TABLE[27], (short) 172, TABLE[151])),
        new u5d9(decode(TABLE[7], (short) (SEED_BASE | 0x210), TABLE[265]), decode(TABLE[16], (short) 892, TABLE[151]),
            decode(TABLE[26], (short) (TABLE[26] | 0x498), TABLE[41])),
        new u5d9(decode(TABLE[7], (short) (TABLE[7] | 0x371), TABLE[16]), decode(TABLE[16], (short) 348, TABLE[30])),
        new u5d9(decode(TABLE[7], (short) (TABLE[7] | 0x5b), TABLE[36]), decode(TABLE[287], (short) 1303, TABLE[26])),
        new u5d9(decode(TABLE[7], (short) TABLE[769], TABLE[107]), decode(TABLE[54], (short) 1303, TABLE[26])),
        new u5d9(decode(TABLE[7], (short) (TABLE[7] | 0x58a), TABLE[16]), decode(TABLE[22], (short) 554, TABLE[82]),
            decode(TABLE[26], (short) (TABLE[26] | 0x1f8), TABLE[30]), decode(TABLE[94], (short) 355, TABLE[151])),
        new u5d9(decode(TABLE[7], (short) 1441, TABLE[10]), decode(TABLE[16], (short) 552, TABLE[708]),
            decode(TABLE[16], (short) 1539, (byte) (TABLE[1131] - 1)), decode(TABLE[16], (short) 1080, TABLE[972]),
            decode(TABLE[16], (short) 1340, TABLE[277])),
        new u5d9(decode(TABLE[7], (short) (TABLE[7] | 0x571), TABLE[104]), decode(TABLE[78], (short) 898, TABLE[30])),
        new u5d9(decode(TABLE[7], (short) 1224, TABLE[708]), decode(TABLE[82], (short) (TABLE[82] | 0x250), TABLE[7])),
        new u5d9(decode(TABLE[36], (short) 1303, TABLE[708])),
        new u5d9(decode(TABLE[41], (short) 1318, TABLE[16])),
        new u5d9(decode(TABLE[41], (short) (TABLE[41] | 0x170), TABLE[708])),
        new u5d9(decode(TABLE[41], (short) 772, TABLE[708])),
        new u5d9(decode(TABLE[7], (short) 1171, TABLE[277])),
        new u5d9(decode(TABLE[7], (short) (TABLE[7] | 0x3b2), TABLE[708]))};
    // A match gives the constant 104 + entry index + position in the expected list, so the third
    // string of entry 0 gives score ^ 106.
    SERVICE_CHECKS = new u5d9[]{
        new u5d9(decode(TABLE[16], (short) 454, TABLE[36]),
            decode(TABLE[287], (short) (TABLE[287] | 0x53a), TABLE[265]),
            decode(TABLE[287], (short) 1235, TABLE[265]),
            decode(TABLE[287], (short) (TABLE[287] | 0x498), TABLE[265]),
            decode(TABLE[287], (short) 1206, TABLE[265]),
            decode(TABLE[287], (short) 1196, TABLE[265]),
            decode(TABLE[287], (short) 1186, TABLE[265]),
            decode(TABLE[287], (short) 1039, TABLE[265]),
            decode(TABLE[287], (short) 1029, TABLE[265]),
            decode(TABLE[287], (short) 974, TABLE[265]),
            decode(TABLE[287], (short) (SEED_BASE | 0x392), TABLE[265]),
            decode(TABLE[287], (short) 922, TABLE[265]),
            decode(TABLE[287], (short) 932, TABLE[265]),
            decode(TABLE[287], (short) 802, TABLE[265]),
            decode(TABLE[287], (short) 643, TABLE[265]),
            decode(TABLE[287], (short) (TABLE[287] | 0x22a), TABLE[265]),
            decode(TABLE[287], (short) 653, TABLE[265])),
        new u5d9(decode(TABLE[16], (short) (SEED_BASE | 0x92), TABLE[124]),
            decode(TABLE[420], (short) TABLE[374], TABLE[30])),
        new u5d9(decode(TABLE[16], (short) 1556, TABLE[27]), decode((byte) -TABLE[51], (short) 1509, TABLE[10])),
        new u5d9(decode(TABLE[16], (short) (SEED_BASE | 0x500), TABLE[305]),
            decode(TABLE[1352], (short) 964, TABLE[305])),
        new u5d9(decode(TABLE[16], (short) TABLE[26], TABLE[265]), decode(TABLE[54], (short) 912, TABLE[305]),
            decode(TABLE[27], (short) 534, TABLE[16]), decode(TABLE[54], (short) 754, TABLE[305]))};
    // Entry index i and matching position k give score ^ (171 + i + k), so entry 1's first
    // substring yields score ^ 172.
    VALUE_CHECKS = new u5d9[]{
        new u5d9(decode(TABLE[217], (short) 216, TABLE[104]), decode(TABLE[54], (short) 99, TABLE[7])),
        new u5d9(decode(TABLE[217], (short) 230, TABLE[305]),
            decode(TABLE[16], (short) (TABLE[16] | 0x4e0), TABLE[708]))};
    filter = new ufe73();
  }

  /**
   * All members are static, so an instance carries no state.
   */
  public RootDetector() {
  }

  // Reads values from an object obtained through the context and compares them with the expected ones.
  private static int checkServiceValues(Context context, int score) {
    // The outer wrapper sends any Throwable the inner catches miss, such as an Error, through
    // rethrow without a checked-exception declaration.
    try {
      decode(TABLE[485], (short) 1140, TABLE[589]);
      // matches counts entries whose value equalled some expected string, while result keeps the
      // constant of the latest match.
      int matches = 0;
      int result = score;
      try {
        // A false answer from this gate returns the score unchanged, while an exception gives
        // score ^ 0x65 (101).
        if (!u2ce.ˋ(context, decode(TABLE[124], (short) 1490, (byte) -TABLE[1348]), filter)) {
          decode(TABLE[485], (short) 870, TABLE[6]);
          return score;
        }
      } catch (Exception e) {
        return score ^ 0x65;
      }
      Object service;
      try {
        Object target;
        try {
          // Looks up a class and a no-argument method by decoded names and invokes it on the
          // context; an InvocationTargetException is replaced by the exception the invoked method
          // threw.
          target = Class.forName(decode(TABLE[124], (short) 1285, TABLE[277]))
              .getMethod(decode(TABLE[16], (short) 1100, TABLE[32]), (Class<?>[]) null)
              .invoke(context, (Object[]) null);
        } catch (Throwable t) {
          // If the cause is null, throw null raises a NullPointerException, which the catch below
          // turns into score ^ 0x67; an Error cause escapes to the outer Throwable handler.
          throw t.getCause();
        }
        // Every SERVICE_CHECKS key is later read from the object returned here; the call passes
        // one String argument built from a decoded name.
        service = u2ce.ˊ(decode(TABLE[16], (short) 519, TABLE[16]), target, new Class<?>[]{String.class},
            new Object[]{decode(TABLE[30], (short) 776, TABLE[7])}, filter);
      } catch (Exception e) {
        return score ^ 0x67;
      }
      // A null object gives score ^ 0x66 (102), kept apart from the exception code 0x67.
      if (service == null) {
        return score ^ 0x66;
      }
      for (int index = 0; index < SERVICE_CHECKS.length; index++) {
        String value;
        try {
          // One entry is skipped on API level 8 and below; it is found by comparing its key with
          // the same decoded name rather than by index.
          if (SERVICE_CHECKS[index].ˊ.equals(decode(TABLE[16], (short) 1556, TABLE[27]))
              && Build.VERSION.SDK_INT <= 8) {
            continue;
          }
          try {
            // A read failure skips only this entry; a null value instead fails at equalsIgnoreCase
            // below and is skipped by that catch.
            value = (String) u2ce.ˊ(SERVICE_CHECKS[index].ˊ, service, filter);
          } catch (Exception e) {
            continue;
          }
        } catch (Exception e) {
          // Reached only if the key comparison or the version test itself throws, ending the whole
          // check with score ^ 0x67.
          return score ^ 0x67;
        }
        try {
          String[] expected = SERVICE_CHECKS[index].ˋ;
          // Stops at the first expected string that matches; break leaves only this inner loop, so
          // the scan goes on with the next entry.
          for (int k = 0; k < expected.length; k++) {
            if (value.equalsIgnoreCase(expected[k])) {
              // Example: entry 2 matching its first string gives score ^ (2 + 104 + 0) = score ^
              // 106.
              result = score ^ (index + 104 + k);
              decode((byte) (SEED_BASE + 4), (short) 1361, TABLE[124]);
              decode(TABLE[326], (short) 1225, TABLE[78]);
              // A second match decides the result.
              if (++matches > 1) {
                return result;
              }
              break;
            }
          }
        } catch (Exception e) {
          continue;
        }
      }
      // Zero or one match returns the score unchanged, so a single match is not reported.
      return matches <= 1 ? score : result;
    } catch (Throwable t) {
      // rethrow throws the original Throwable as is; the throw keyword only tells the compiler
      // that the method ends here.
      throw rethrow(t);
    }
  }

  /**
   * Walks the enumeration returned by u2ce.ˊ and compares each interface name, ignoring case, with
   * one decoded name.
   */
  private static int checkNetworkInterfaces(int score) {
    decode(TABLE[485], (short) 694, TABLE[38]);
    Enumeration<?> interfaces;
    try {
      interfaces = (Enumeration<?>) u2ce.ˊ(decode(TABLE[16], (short) 613, TABLE[10]), NetworkInterface.class,
          filter);
    } catch (InvocationTargetException e) {
      return score;
    } catch (Exception e) {
      return score ^ 0xa1;
    }
    try {
      while (interfaces.hasMoreElements()) {
        String name = ((NetworkInterface) interfaces.nextElement()).getName();
        // The first matching name returns score ^ 0xa0 (160); if no element matches, the score
        // comes back unchanged.
        if (name.equalsIgnoreCase(decode(TABLE[27], (short) (TABLE[27] | 0x1a8), TABLE[22]))) {
          decode((byte) (SEED_BASE + 4), (short) 1371, TABLE[265]);
          return score ^ 0xa0;
        }
      }
    } catch (Exception e) {
      // A null enumeration or a null interface name surfaces here as a NullPointerException and is
      // reported like a lookup failure.
      return score ^ 0xa1;
    }
    return score;
  }

  /**
   * Returns at the first entry whose value contains any of its substrings; entries whose value is
   * null are skipped, so a pass with no match returns the score unchanged.
   */
  private static int checkNamedValues(int score) {
    decode(TABLE[485], (short) 204, TABLE[1548]);
    for (int index = 0; index < VALUE_CHECKS.length; index++) {
      String value = u2ce.ˎ(VALUE_CHECKS[index].ˊ, filter);
      if (value == null) {
        continue;
      }
      String[] expected = VALUE_CHECKS[index].ˋ;
      for (int k = 0; k < expected.length; k++) {
        if (value.contains(expected[k])) {
          decode((byte) (SEED_BASE + 4), (short) 467, TABLE[36]);
          decode(TABLE[458], (short) (SEED_BASE | 0x414), TABLE[17]);
          return score ^ (index + 171 + k);
        }
      }
    }
    return score;
  }

  /**
   * Tests one value: containing the decoded substring gives score ^ 0x96 (150), not containing it
   * returns the score, and any exception, including one from a null value, gives score ^ 0x97
   * (151).
   */
  private static int checkPropertyValue(int score) {
    decode(TABLE[485], (short) 498, TABLE[1131]);
    try {
      if (!u2ce.ˎ(decode(TABLE[217], (short) (TABLE[217] | 0x28), TABLE[104]), filter)
          .contains(decode(TABLE[1056], (short) 1046, TABLE[151]))) {
        return score;
      }
      decode((byte) (SEED_BASE + 4), (short) 403, TABLE[305]);
      return score ^ 0x96;
    } catch (Exception e) {
      return score ^ 0x97;
    }
  }

  /**
   * Returns the score untouched when no filter is set, when scoreFilter.ˊ is empty or when
   * scoreFilter.ˋ is true; only otherwise is the value passed through scoreFilter.ˊ, whose result
   * callers accept unless it is -1.
   */
  private static int filterScore(int score, ufe73 scoreFilter) {
    if (scoreFilter == null || scoreFilter.ˊ.isEmpty()) {
      return score;
    }
    if (!scoreFilter.ˋ) {
      return scoreFilter.ˊ(score);
    }
    return score;
  }

  /**
   * Stops at the first check that changes the score and whose filtered value is not -1; a -1 from
   * filterScore moves on to the next check, and if nothing fires the original score comes back.
   */
  public static int detect(Context context, int score) {
    decode(TABLE[485], (short) 740, TABLE[313]);
    // Only whether a name is found matters here; the score is passed on unchanged.
    if (u2ce.ˊ(PRIMARY_NAMES, filter) >= 0) {
      int filtered = filterScore(score, filter);
      if (filtered != -1) {
        return filtered;
      }
    }

    decode(TABLE[485], (short) 165, TABLE[589]);
    // hits counts matches from both branches below; result keeps only the latest hit's constant,
    // so a hit at index 4 gives score ^ 14.
    int hits = 0;
    int result = score;
    scan:
    for (int index = 0; index < CONTEXT_CHECKS.length; index++) {
      String value = u2ce.ˊ(context, CONTEXT_CHECKS[index].ˊ, filter);
      String[] expected = CONTEXT_CHECKS[index].ˋ;
      // A null expected list makes any non-empty value a hit; this branch counts the hit but never
      // ends the scan early, unlike the substring branch.
      if (expected == null && !TextUtils.isEmpty(value)) {
        result = score ^ (index + 10);
        hits++;
        decode((byte) (SEED_BASE + 4), (short) 1055, TABLE[17]);
        decode(TABLE[458], (short) 274, TABLE[312]);
        continue;
      }
      // Entries with an expected list but no value cannot match and are skipped.
      if (expected == null || value == null) {
        continue;
      }
      for (String entry : expected) {
        if (value.contains(entry)) {
          result = score ^ (index + 10);
          decode((byte) (SEED_BASE + 4), (short) 1055, TABLE[17]);
          decode(TABLE[458], (short) (TABLE[458] | 0x380), TABLE[107]);
          // The first substring hit that brings the count above two ends the whole scan, leaving
          // its constant in result.
          if (++hits > 2) {
            break scan;
          }
          break;
        }
      }
    }
    // More than two hits are needed before this result counts.
    int contextScore = hits <= 2 ? score : result;
    // contextScore differs from score only after more than two hits, because index + 10 is never
    // zero.
    if (contextScore != score) {
      int filtered = filterScore(contextScore, filter);
      if (filtered != -1) {
        return filtered;
      }
    }

    // Each later check receives the original score rather than an earlier check's result, so only
    // one constant is ever folded in.
    int serviceScore = checkServiceValues(context, score);
    if (serviceScore != score) {
      int filtered = filterScore(serviceScore, filter);
      if (filtered != -1) {
        return filtered;
      }
    }

    decode(TABLE[485], (short) (TABLE[485] | 0x3c0), TABLE[50]);
    int indicator = u2ce.ˊ(INDICATOR_NAMES, filter);
    if (indicator >= 0) {
      int filtered = filterScore(score ^ (indicator + 0x82), filter);
      if (filtered != -1) {
        return filtered;
      }
    }

    int valueScore = checkNamedValues(score);
    if (valueScore != score) {
      int filtered = filterScore(valueScore, filter);
      if (filtered != -1) {
        return filtered;
      }
    }

    int propertyScore = checkPropertyValue(score);
    if (propertyScore != score) {
      int filtered = filterScore(propertyScore, filter);
      if (filtered != -1) {
        return filtered;
      }
    }

    int networkScore = checkNetworkInterfaces(score);
    if (networkScore != score) {
      // As the last check, its filtered value is returned as is, even -1, since there is no later
      // check to fall back to.
      return filterScore(networkScore, filter);
    }
    // networkScore equals score here, so the unchanged input is returned.
    return networkScore;
  }

  // Rebuilds a string from TABLE: each character is the previous one plus a table entry, minus 2.
  @SuppressWarnings("deprecation")
  private static String decode(int seed, short offset, int lastIndex) {
    // lastIndex must be at least 0: it sets the output length to lastIndex + 1, and a length of 0
    // would fail at the first store.
    int length = lastIndex + 1;
    // Example: offset 1000 starts position at 581, so the second byte adds TABLE[582] - 2 and the
    // third adds TABLE[583] - 2; the first byte is always 118 - seed.
    int position = 1581 - offset;
    int value = 118 - seed;
    byte[] chars = new byte[length];
    int last = length - 1;
    int index = 0;
    while (true) {
      // The byte cast keeps only the low 8 bits, so running sums outside -128..127 wrap around.
      chars[index] = (byte) value;
      position++;
      if (index == last) {
        break;
      }
      index++;
      value = value + TABLE[position] - 2;
    }
    // The String(byte[], int hibyte) constructor builds each char as (hibyte << 8) | (b & 0xff),
    // here with a zero high byte; intern returns the pooled instance shared by equal strings.
    return new String(chars, 0).intern();
  }

  /**
   * The cast to T is erased at run time, so any Throwable, checked or not, is thrown unchanged
   * without being declared, and the RuntimeException return type lets callers write throw
   * rethrow(t).
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
