/*
 * Gson target for an error reply carrying "code" and "error_code" strings. Each field is null when
 * the reply omits it.
 */
package com.mirovel.mobile.sdk.android.library.internal.model.entity;

import com.google.gson.annotations.SerializedName;

public class ServerRequestError {

  @SerializedName("code")
  private String code;

  @SerializedName("error_code")
  private String errorCode;

  public void ServerRequestError() {
  }

  public String getCode() {
    return code;
  }

  public String getErrorCode() {
    return errorCode;
  }
}
