/*
 * Keeps an encrypted value with its IV, salt and iteration count as Base64 text without line
 * breaks, so Gson can store them as plain JSON strings. The getters decode that text back into
 * bytes.
 */
package com.mirovel.mobile.sdk.android.library.model.entity;

import android.util.Base64;

import com.google.gson.annotations.SerializedName;

public final class EncryptionParams {

  @SerializedName("value")
  private final String mValue;

  @SerializedName("salt")
  private final String mSalt;

  @SerializedName("iv")
  private final String mIv;

  @SerializedName("iterations")
  private final int mIterationCount;

  public EncryptionParams(byte[] value, byte[] iv, byte[] salt, int iterationCount) {
    // NO_WRAP keeps each encoded field on one line with no trailing newline.
    mValue = Base64.encodeToString(value, Base64.NO_WRAP);
    mIv = Base64.encodeToString(iv, Base64.NO_WRAP);
    mSalt = Base64.encodeToString(salt, Base64.NO_WRAP);
    mIterationCount = iterationCount;
  }

  public final byte[] getValue() {
    // Each call decodes again into a new array, so a caller may change the result without touching
    // the stored text.
    return Base64.decode(mValue, Base64.NO_WRAP);
  }

  public final byte[] getIv() {
    return Base64.decode(mIv, Base64.NO_WRAP);
  }

  public final byte[] getSalt() {
    return Base64.decode(mSalt, Base64.NO_WRAP);
  }

  public final int getIterations() {
    return mIterationCount;
  }
}
