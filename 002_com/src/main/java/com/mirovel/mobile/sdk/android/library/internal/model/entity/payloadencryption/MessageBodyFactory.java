/*
 * Converts an OkHttp request into a JSON string, and a JSON string back into an OkHttp response.
 * stringifyRequest Base64-encodes the body, reduces the URL to path, query and fragment, copies
 * the headers and adds a random nonce before Gson writes a RequestMessageBody.
 * createResponseFromString parses a ResponseMessageBody and rebuilds the headers, body and status
 * from it. The uri fields are overwritten on every URL parse.
 */
package com.mirovel.mobile.sdk.android.library.internal.model.entity.payloadencryption;

import com.google.gson.Gson;
import com.mirovel.mobile.sdk.android.library.internal.security.RandomStringGenerator;
import com.mirovel.mobile.sdk.android.library.internal.utils.StringUtils;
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
import java.util.Map;
import java.util.Random;

import okio.Buffer;

import org.spongycastle.util.encoders.Base64;

public class MessageBodyFactory {

  private static final int MAX_NONCE_LENGTH = 100;

  private final Gson gson;

  private StringBuilder uriStringBuilder;

  private URI uri;

  public MessageBodyFactory() {
    this.gson = new Gson();
  }

  public String stringifyRequest(final Request originalRequest) throws IOException {
    RequestBody originalRequestBody = originalRequest.body();
    String requestMessageBodyString = Base64.toBase64String(readRequestBody(originalRequestBody));
    // nextInt(100) yields 0 to 99, so the length passed is 1 to 100; a draw of 0 gives 1, and a
    // draw of 99 gives 100.
    String nonce = new RandomStringGenerator().next(new Random().nextInt(MAX_NONCE_LENGTH) + 1);
    String uri = getUrlWithoutDomain(originalRequest.urlString());

    RequestMessageBody requestMessageBody = new RequestMessageBody(uri, originalRequest.method(), mapRequestHeaders(originalRequest, originalRequestBody), requestMessageBodyString, nonce);
    return gson.toJson(requestMessageBody);
  }

  private byte[] readRequestBody(final RequestBody originalRequestBody) throws IOException {
    // With no body, an empty array is returned, which Base64-encodes to an empty string.
    if (originalRequestBody == null) {
      return new byte[0];
    }

    final Buffer buffer = new Buffer();
    originalRequestBody.writeTo(buffer);
    return buffer.readByteArray();
  }

  private String getUrlWithoutDomain(final String url) throws IOException {
    try {
      uri = new URI(url);

      uriStringBuilder = new StringBuilder(uri.getRawPath());
      String query = uri.getRawQuery();

      if (StringUtils.isNotEmpty(query)) {
        uriStringBuilder.append('?').append(query);
      }

      String fragment = uri.getFragment();
      if (StringUtils.isNotEmpty(fragment)) {
        uriStringBuilder.append('#').append(fragment);
      }

      return uriStringBuilder.toString();
    } catch (final URISyntaxException e) {
      throw new IOException("Unable to parse URI", e);
    }
  }

  private Map<String, String> mapRequestHeaders(final Request originalRequest, final RequestBody originalRequestBody) {
    final Headers originalRequestHeaders = originalRequest.headers();
    final Map<String, String> headers = new HashMap<>();

    // Headers.get returns the last value for a name, so a header sent more than once keeps only
    // its last value in the map.
    for (int i = 0; i < originalRequestHeaders.size(); ++i) {
      headers.put(originalRequestHeaders.name(i), originalRequestHeaders.get(originalRequestHeaders.name(i)));
    }

    // Added after the copy, so the body's content type overrides any header already stored under
    // that exact key.
    if (originalRequestBody != null && originalRequestBody.contentType() != null) {
      headers.put("Content-Type", originalRequestBody.contentType().toString());
    }

    return headers;
  }

  public Response createResponseFromString(final String decrypted, final Request request) {
    final ResponseMessageBody messageBody = gson.fromJson(decrypted, ResponseMessageBody.class);
    final Headers headers = Headers.of(messageBody.getHeaders());
    // A missing Content-Type falls back to application/octet-stream, so MediaType.parse always
    // gets a value.
    String mediaTypeValue = headers.get("Content-Type");

    if (StringUtils.isEmpty(mediaTypeValue)) {
      mediaTypeValue = "application/octet-stream";
    }

    final ResponseBody body;
    // An empty or absent body becomes a zero-length body; otherwise the Base64 text is decoded to
    // raw bytes.
    if (StringUtils.isEmpty(messageBody.getBody())) {
      body = ResponseBody.create(MediaType.parse(mediaTypeValue), "");
    }
    else {
      body = ResponseBody.create(MediaType.parse(mediaTypeValue), Base64.decode(messageBody.getBody()));
    }

    // Response.Builder requires a request, protocol and code, so the given request and HTTP/1.1
    // are filled in. The status comes from the JSON, and the reason message is left empty.
    return new Response.Builder()
        .headers(headers)
        .body(body)
        .code(messageBody.getStatus())
        .message("")
        .request(request)
        .protocol(Protocol.HTTP_1_1)
        .build();
  }
}
