/*
 * Gson model of a reply that holds a code or an error_code; either getter returns null when its
 * key is absent.
 */
package com.mirovel.mobile.sdk.android.library.model.entity;

import com.google.gson.annotations.SerializedName;

public class CodeResponse {

  @SerializedName("code")
  private String code;

  @SerializedName("error_code")
  private String errorCode;

  public final String getCode() {
    return code;
  }

  public final String getErrorCode() {
    return errorCode;
  }
}
