/*
 * Converts OkHttp requests into JSON messages and JSON replies back into OkHttp responses.
 * serializeRequest Base64-encodes the body, gets a nonce string by reflection, cuts the URL down
 * to path, query and fragment, and passes these with the headers to a DigestRequest that Gson
 * writes out. toResponse parses a StatusResponse and builds a Response bound to the caller's
 * request, Base64-decoding its body.
 */
package unnamed;

import com.google.gson.Gson;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Protocol;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Random;

import okio.Buffer;

import org.bouncycastle.util.encoders.Base64;

public final class JsonHttpConverter {

  private final Gson gson = new Gson();

  /**
   * Both fields are overwritten on every buildPathWithQuery call and read nowhere else, so
   * concurrent calls on one instance share them.
   */
  private URI uri;
  private StringBuilder pathBuilder;

  // Serialize HTTP request data to JSON.
  public final String serializeRequest(Request request) throws IOException {
    try {
      byte[] content = new byte[0];
      RequestBody body = request.body();
      if (body != null) {
        Buffer buffer = new Buffer();
        body.writeTo(buffer);
        content = buffer.readByteArray();
      }

      String base64Body = Base64.toBase64String(content);

      Object digestSource;
      try {
        // Reflective failures arrive wrapped, so rethrowing the cause surfaces the constructor's
        // own exception.
        digestSource = PayloadLoader.findClass("con").getDeclaredConstructor().newInstance();
      } catch (Throwable t) {
        throw t.getCause();
      }
      // nextInt(100) yields 0 to 99, so the seed passed to the nonce method runs from 1 to 100.
      int seed = new Random().nextInt(100) + 1;
      String digest;
      try {
        digest = (String) PayloadLoader.findClass("con").getMethod("\u02ca", int.class).invoke(digestSource, seed);
      } catch (Throwable t) {
        throw t.getCause();
      }

      String path = buildPathWithQuery(request.urlString());

      HashMap<String, String> headers = collectHeaders(request, body);

      DigestRequest digestRequest = new DigestRequest(path, request.method(), headers, base64Body, digest);
      return gson.toJson(digestRequest);
    } catch (Throwable t) {
      // sneakyThrow lets checked exceptions, including unwrapped reflection causes, leave
      // unchanged although only IOException is declared.
      throw sneakyThrow(t);
    }
  }

  private static HashMap collectHeaders(Request request, RequestBody body) {
    Headers headers = request.headers();
    HashMap<String, String> headersMap = new HashMap();
    for (int i = 0; i < headers.size(); i++) {
      // The map is keyed by name, so a header repeated under one name collapses to a single entry
      // holding the value Headers.get returns.
      headersMap.put(headers.name(i), headers.get(headers.name(i)));
    }

    // The body's content type is put last, so it replaces any request header stored under the same
    // key.
    if (body != null && body.contentType() != null) {
      headersMap.put(decodeString((byte)(KEY_TABLE[45] - 1), (byte)(KEY_TABLE[22] + 1), (byte)(KEY_TABLE[22] + 1 | 0x0C)).intern(), body.contentType().toString());
    }

    return headersMap;
  }

  private String buildPathWithQuery(String url) throws IOException {
    try {
      uri = new URI(url);
      pathBuilder = new StringBuilder(uri.getRawPath());
      String query = uri.getRawQuery();

      if (!(null == query || "".equals(query))) {
        pathBuilder.append('?').append(query);
      }

      String fragment = uri.getFragment();
      if (!(null == fragment || "".equals(fragment))) {
        pathBuilder.append('#').append(fragment);
      }

      return pathBuilder.toString();
    } catch (URISyntaxException e) {
      throw new IOException(decodeString((byte) KEY_TABLE[27], (byte)-KEY_TABLE[13], (byte)-KEY_TABLE[7]).intern(), e);
    }
  }

  // Builds an OkHttp response from a JSON status message.
  public final Response toResponse(String status, Request request) {
    StatusResponse statusResponse = gson.fromJson(status, StatusResponse.class);

    Headers headers = Headers.of(statusResponse.getHeaders());

    // Reads the same key that collectHeaders stores the body type under; an absent or empty value
    // falls back to a second fixed string from decodeString.
    String contentTypeHeader = headers.get(decodeString((byte)(KEY_TABLE[45] - 1), (byte)(KEY_TABLE[22] + 1), (byte) (KEY_TABLE[22] + 1 | 0x0C)).intern());

    if (null == contentTypeHeader || "".equals(contentTypeHeader)) {
      contentTypeHeader = decodeString((byte)(KEY_TABLE[22] + 1), (byte)(-KEY_TABLE[7]),(byte) (-KEY_TABLE[7] - 5)).intern();
    }

    String body = statusResponse.getBody();
    ResponseBody responseBody;
    // A null or empty body becomes an empty response body; any other text is Base64-decoded back
    // to bytes.
    if (null == body || "".equals(body)) {
      responseBody = ResponseBody.create(MediaType.parse(contentTypeHeader), "");
    } else {
      responseBody = ResponseBody.create(MediaType.parse(contentTypeHeader), Base64.decode(statusResponse.getBody()));
    }

    return new Response.Builder().headers(headers).body(responseBody).code(statusResponse.getStatus()).message("").request(request).protocol(Protocol.HTTP_1_1).build();
  }
  private static final byte[] KEY_TABLE = {77,47,-24,65,13,-2,-6,-5,-8,-4,17,-13,4,-3,-65,62,-14,15,-17,13,-73,68,-1,-4,-15,-6,10,23,-15,-1,8,-9,-71,82,-7,-81,78,-17,15,-1,-16,-71,51,-5,-11,42,-3,4,-17,7,4,-73,37,35,-11,-13};
  // Builds a string of 24 - mask chars: the first is cipher * 6 + 67, each next one adds a table delta plus 2.
  private static String decodeString(short index, short cipher, short mask) {
    byte[] data = KEY_TABLE;
    // Table entries are read from index + 4 through index + 4 + length - 2, and mask must stay
    // below 24 so that at least one char is written.
    int normalizedIndex = index + 4;
    int normalizedCipher = cipher * 6 + 67;
    int counter = 0;
    int length = (24 - mask);
    byte[] newData = new byte[length];
    while (true) {
      newData[counter++] = (byte) normalizedCipher;
      if (counter == length) {
        break;
      }
      normalizedCipher = normalizedCipher + data[normalizedIndex] + 2;
      normalizedIndex++;
    }
    // The hibyte-0 constructor maps each byte b to the char b & 0xFF.
    return new String(newData, 0);
  }

  /**
   * Erasure makes the cast unchecked, so any Throwable is thrown as is; the return type only lets
   * callers write throw.
   */
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
