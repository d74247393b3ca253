/*
 * Gson target for a server error reply; it holds the JSON code and message as strings, and only
 * deserialization fills them.
 */
package com.mirovel.mobile.sdk.android.library.internal.model.entity.payloadencryption;

import com.google.gson.annotations.SerializedName;

public class HandshakeServerError {

  @SerializedName("code")
  private String code;

  @SerializedName("message")
  private String message;

  public void HandshakeServerError() {
  }

  public String getCode() {
    return code;
  }

  public String getMessage() {
    return message;
  }
}
