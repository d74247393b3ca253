/*
 * Runs resource requests for an authorized user. performResourceAction starts authorization
 * through the client when the token manager has no access token, and a
 * ResourceAuthorizationHandler replays the request after success. Otherwise it calls
 * performResourceActionImpl directly. On a first 401, the response headers are scanned for a name
 * and value decoded from this class's byte table. A match flags the handler as a retry and calls
 * reauthorize, while no match ends in resourceCallError. GetProfileClient is a String-typed
 * subclass built with a plain-string converter and an interceptor that adds one decoded header.
 */
package com.mirovel.mobile.sdk.android.library.helpers;

import com.mirovel.mobile.sdk.android.library.MirovelClient;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelAuthorizationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelResourceHandler;
import com.mirovel.mobile.sdk.android.library.handlers.ResourceAuthorizationHandler;
import com.mirovel.mobile.sdk.android.library.model.AuthTokenManager;
import com.mirovel.mobile.sdk.android.library.model.SdkComponents;

import java.util.List;

import retrofit.RequestInterceptor;
import retrofit.RetrofitError;
import retrofit.client.Header;
import retrofit.converter.Converter;

import unnamed.TokenHeaderBuilder;

/**
 * Convenience wrapper for helpers that want to perform a Request to the Server Resource
 *
 @param <T> resource type
 */
public abstract class ResourceHelperAbstract<T> extends GeneralResourceHelperAbstract<MirovelResourceHandler<T>> {

  /**
   * Makes it possible to use RetroFit to perform requests that return plain Java Strings instead of JSON
   */
  public static class GetProfileClient extends ResourceHelperAbstract<String> {

    /**
     * True makes the base constructor install a StringConverter, so responses reach the handler as
     * plain Strings.
     */
    private static final boolean RESPONSE_AS_STRING = true;
    private static RequestInterceptor contentTypeInterceptor = new RequestInterceptor() {
      @Override
      public final void intercept(RequestFacade request) {
        byte nameKey = (byte) encodedBytes[5];
        byte nameIndex = (byte) encodedBytes[13];
        // intern returns the canonical String instance, so equal decoded texts share one object.
        String headerName = decodeString(nameKey, nameIndex, (byte) nameIndex).intern();
        byte valueKey = (byte) encodedBytes[13];
        byte valueIndex = (byte) encodedBytes[5];
        request.addHeader(headerName, decodeString(valueKey, valueIndex, (byte) valueIndex).intern());
      }

      private static final byte[] encodedBytes = { 113, -118, -121, -54, -15, 0, 4, 3, 6, 2, -19, 11, -6, 1, 63, -59, -9, 4, 1, -44, 1, -6, 15, -9, -6, 71, -71, -5, 9, 11 };
      private static int decodeKey = 19;

      // Rebuilds a string from the table. The buffer length is 16 - 4 * length, the first byte is
      // 97 - index * 30, and reading starts after position 18 - key * 15. Each later byte is the
      // previous byte minus the next table byte. The loop alternates between writing a byte while
      // z is set and computing the next byte while z is clear, and it returns once the last slot
      // is written.
      private static String decodeString(int key, byte index, short length) {
        int sourceIndex = 18 - key * 15;
        byte[] ascii = encodedBytes;
        int tempKey = 97 - index * 30;
        int last = 16 - 4 * length;
        int x = 0;
        byte[] buffer = new byte[last];
        last--;
        int y = 0;
        int byteAscii = 0;
        int z;
        if (ascii == null) {
          y = last;
          byteAscii = sourceIndex;
          z = 0;
        } else {
          z = 1;
        }
        while (true) {
          if (z != 0) {
            sourceIndex++;
            buffer[x] = (byte) tempKey;
            if (x == last) {
              // new String(byte[], 0) is the deprecated constructor that maps each byte to one
              // char with a zero high byte.
              return new String(buffer, 0);
            }
            y = tempKey;
            byteAscii = ascii[sourceIndex];
            x++;
            z = 0;
            continue;
          }
          tempKey = y - byteAscii;
          z = 1;
        }
      }
    };

    public GetProfileClient(final MirovelClient mirovelClient) {
      // Passing true with the interceptor gives both the StringConverter and a
      // ChainedRequestInterceptor wrapping the header-adding interceptor.
      super(mirovelClient, RESPONSE_AS_STRING, contentTypeInterceptor);
    }

    @Override
    protected void performResourceActionImpl(final MirovelResourceHandler<String> handler, String[] scopes, final String... parameters) {

    }
  }

  public ResourceHelperAbstract(final MirovelClient mirovelClient) {
    super(mirovelClient);
  }

  @SuppressWarnings({ "SameParameterValue" })
  public ResourceHelperAbstract(final MirovelClient mirovelClient, final boolean responseIsPlainString) {
    super(mirovelClient, responseIsPlainString);
  }

  public ResourceHelperAbstract(MirovelClient mirovelClient, boolean responseIsPlainString, RequestInterceptor requestInterceptor) {
    super(mirovelClient, responseIsPlainString, requestInterceptor);
  }

  public ResourceHelperAbstract(final MirovelClient mirovelClient, final Converter converter) {
    super(mirovelClient, converter);
  }

  public ResourceHelperAbstract(final MirovelClient mirovelClient, final Converter converter, final RequestInterceptor requestInterceptor) {
    super(mirovelClient, converter, requestInterceptor);
  }

  protected String getAuthenticationHeader() {
    final AuthTokenManager tokenManager = SdkComponents.getTokenManager();
    return new TokenHeaderBuilder().setSuffix(tokenManager.getAccessToken()).buildSuffix();
  }

  @Override
  void handleUnauthorized(final RetrofitError retrofitError, final MirovelResourceHandler<T> resourceHandler, final String[] scopes, final String[] params) {
    // handleError only reaches here with a non-null response, because a missing response returns
    // earlier.
    final List<Header> headers = retrofitError.getResponse().getHeaders();
    handleUnauthorized(headers, resourceHandler, params, scopes);
  }

  @Override
  void handleBadRequest(final MirovelResourceHandler<T> resourceHandler) {
    resourceHandler.resourceCallBadRequest();
  }

  /**
   * Takes params before scopes, the reverse of the overriding method, so callers must keep this
   * order.
   */
  private void handleUnauthorized(final List<Header> headers, final MirovelResourceHandler<T> resourceHandler,
      final String[] params, final String[] scopes) {
    for (final Header header : headers) {
      // The expected header name is decoded again for each header. A negated table byte serves as
      // both key and index.
      byte headerNameKey = (byte) -encodedBytes[13];
      byte headerNameIndex = (byte) headerNameKey;
      // The name matches in any case, while the value only has to contain the
      // text.
      if (decodeString(headerNameKey, headerNameIndex, (byte) headerNameIndex).intern().equalsIgnoreCase(header.getName())) {
        String value = header.getValue();
        byte headerValueKey = (byte) encodedBytes[19];
        byte headerValueIndex = (byte) headerValueKey;
        if (value.contains(decodeString(headerValueKey, headerValueIndex, (byte) headerValueIndex).intern())) {
          // Flagging the retry before reauthorizing means a second 401 on the replayed request
          // ends in resourceCallError inside handleError.
          resourceHandler.setRetry(true);
          mirovelClient.reauthorize(scopes, getAuthorizationHandler(resourceHandler, params, scopes));
          return;
        }
      }
    }

    // Reached when no header matched, including when the header list is empty.
    resourceHandler.resourceCallError();
  }

  /**
   * Perform a request
   *
   @param resourceHandler Callback
   @param scopes          The OAuth scopes that are needed to perform the request. These scopes are used when authorizing the client.
   @param parameters      Parameters passed on to the resource request
   */
  @Override
  public void performResourceAction(final MirovelResourceHandler<T> resourceHandler, final String[] scopes, final String... parameters) {
    final AuthTokenManager tokenManager = SdkComponents.getTokenManager();
    // A null access token means no user authorization has happened yet. authorize runs, and the
    // request is replayed from authorizationSuccess.
    if (tokenManager.getAccessToken() == null) {
      mirovelClient.authorize(scopes, getAuthorizationHandler(resourceHandler, parameters, scopes));
    } else {
      performResourceActionImpl(resourceHandler, scopes, parameters);
    }
  }

  /**
   * Only authorizationSuccess is overridden here. It replays the captured request with the same
   * scopes and params, whether it follows authorize or reauthorize.
   */
  MirovelAuthorizationHandler getAuthorizationHandler(final MirovelResourceHandler<T> resourceHandler, final String[] params, final String[] scopes) {
    return new ResourceAuthorizationHandler<MirovelResourceHandler<T>>(resourceHandler) {

      @Override
      public void authorizationSuccess() {
        performResourceActionImpl(resourceHandler, scopes, params);
      }
    };
  }

  private static final byte[] encodedBytes = { 60, -111, 109, 100, 5, 5, 47, -15, -47, 6, 17, 8, -4, -1, 16, 11, 7, -14, 20, 0, -3, 26, -6, 8, 10, 10, -16, 10, 9, 11, -4 };
  private static int decodeKey = 245;

  /**
   * Works like the interceptor's decoder but with other constants. The result length is 3 * length
   * + 13, the first byte is 105 - keyIndex * 18, and reading starts at 19 - contentIndex * 15.
   * Each later byte is the previous byte minus the table byte plus 5, and the position advances
   * after each read.
   */
  private static String decodeString(short keyIndex, byte contentIndex, short length) {
    int index = 19 - contentIndex * 15;
    int value = 105 - keyIndex * 18;
    int resultLength = 3 * length;
    resultLength += 13;
    int resultIndex = 0;
    byte[] source = encodedBytes;
    byte[] result = new byte[resultLength];
    int previous = 0;
    int delta = 0;
    int step;
    if (source == null) {
      previous = index;
      delta = resultLength;
      step = 0;
    } else {
      step = 1;
    }
    while (true) {
      if (step != 0) {
        result[resultIndex++] = (byte) value;
        if (resultIndex == resultLength) {
          return new String(result, 0);
        }
        previous = value;
        delta = source[index];
        step = 0;
        continue;
      }
      value = previous - delta + 5;
      index++;
      step = 1;
    }
  }

}
