/*
 * JSON form of a reply: an integer HTTP status, plus the headers and body held by MessageBody,
 * which MessageBodyFactory turns into an OkHttp Response.
 */
package com.mirovel.mobile.sdk.android.library.internal.model.entity.payloadencryption;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

public class ResponseMessageBody extends MessageBody {

  @SerializedName("status")
  private int status;

  public ResponseMessageBody() {
  }

  public ResponseMessageBody(final int status, final Map<String, String> headers, final String body) {
    super(headers, body);
    this.status = status;
  }

  public int getStatus() {
    return status;
  }
}
