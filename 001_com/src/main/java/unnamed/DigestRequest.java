/*
 * Gson-mapped request message that adds the target uri, HTTP method and a nonce to the headers and
 * body it inherits from HttpEnvelope.
 */
package unnamed;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

public final class DigestRequest extends HttpEnvelope {
  @SerializedName("uri")
  private String uri;

  @SerializedName("method")
  private String method;

  @SerializedName("nonce")
  private String nonce;

  public DigestRequest() {

  }

  public DigestRequest(String uri, String method, HashMap headers, String body, String nonce) {
    super(headers, body);
    this.uri = uri;
    this.method = method;
    this.nonce = nonce;
  }


}
