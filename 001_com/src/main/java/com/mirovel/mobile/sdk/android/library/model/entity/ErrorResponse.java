/*
 * Gson model of a server error with error_code and error_description; only the code has a getter.
 */
package com.mirovel.mobile.sdk.android.library.model.entity;

import com.google.gson.annotations.SerializedName;

public class ErrorResponse {

  @SerializedName("error_code")
  private String errorCode;

  @SerializedName("error_description")
  private String errorDescription;

  public final String getErrorCode() {
    return errorCode;
  }
}
