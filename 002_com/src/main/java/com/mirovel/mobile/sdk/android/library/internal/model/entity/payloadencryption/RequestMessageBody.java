/*
 * JSON form of an outgoing request: uri, method and nonce are held here, while headers and the
 * body string go to the MessageBody superclass.
 */
package com.mirovel.mobile.sdk.android.library.internal.model.entity.payloadencryption;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

public class RequestMessageBody extends MessageBody {

  @SerializedName("uri")
  private String uri;

  @SerializedName("method")
  private String method;

  /**
   * MessageBodyFactory fills this with a random string of 1 to 100 characters for each request.
   */
  @SerializedName("nonce")
  private String nonce;

  /**
   * Lets Gson instantiate the class when reading JSON.
   */
  public RequestMessageBody() {
  }

  public RequestMessageBody(final String uri, final String method, final Map<String, String> headers, final String body, final String nonce) {
    super(headers, body);
    this.uri = uri;
    this.method = method;
    this.nonce = nonce;
  }

  public String getUri() {
    return uri;
  }

  public String getMethod() {
    return method;
  }

  public String getNonce() {
    return nonce;
  }
}
