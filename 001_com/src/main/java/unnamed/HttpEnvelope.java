/*
 * Gson-mapped base that holds HTTP headers as a name-to-value map and a body string, which
 * subclasses extend and callers read through the final getters.
 */
package unnamed;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

public class HttpEnvelope {
  @SerializedName("headers")
  private Map<String, String> headers;

  @SerializedName("body")
  private String body;

  public HttpEnvelope() {
  }

  public HttpEnvelope(HashMap headers, String body) {
    this.headers = headers;
    this.body = body;
  }

  public final Map<String, String> getHeaders() {
    return headers;
  }

  public final String getBody() {
    return body;
  }
}
