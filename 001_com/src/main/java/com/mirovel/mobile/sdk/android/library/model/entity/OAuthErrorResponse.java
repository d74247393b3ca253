/*
 * Gson model of an OAuth error body; error_description is parsed but only the error value has a
 * getter.
 */
package com.mirovel.mobile.sdk.android.library.model.entity;

import com.google.gson.annotations.SerializedName;

public class OAuthErrorResponse {

  @SerializedName("error")
  private String error;

  @SerializedName("error_description")
  private String errorDescription;

  public final String getError() {
    return error;
  }
}
