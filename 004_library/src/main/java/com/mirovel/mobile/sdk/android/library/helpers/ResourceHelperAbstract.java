/*
 * Base for resource helpers that call web services on behalf of the authorized user.
 * performResourceAction runs performResourceActionImpl at once when SecureSession already holds an
 * access token; otherwise it asks mirovelClient.authorize first and runs the call from the success
 * callback. Failures pass through the inherited handleError: a 400 reaches resourceCallBadRequest,
 * and a first 401 reaches the header scan here, which either starts reauthorize with the retry
 * flag set or reports resourceCallError.
 */
package com.mirovel.mobile.sdk.android.library.helpers;

import com.mirovel.mobile.sdk.android.library.MirovelClient;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelAuthorizationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelResourceHandler;
import com.mirovel.mobile.sdk.android.library.utils.AuthenticationHeaderBuilder;
import com.mirovel.mobile.sdk.android.library.internal.AuthorizationErrorHandler;
import com.mirovel.mobile.sdk.android.library.internal.SecureSession;

import java.util.List;

import retrofit.RequestInterceptor;
import retrofit.RetrofitError;
import retrofit.client.Header;
import retrofit.converter.Converter;

/**
 * Helper class to access WebServices.
 */
@Deprecated
public abstract class ResourceHelperAbstract<T> extends GeneralResourceHelperAbstract<MirovelResourceHandler<T>> {
  /**
   * Byte table read only by decodeString; some entries are also passed back in as seeds for it.
   */
  private static final byte[] stringTable = {127, -41, -99, -120, -5, -5, -47, 15, 47, -6, -17, -8, 4, 1, -16, -11, -7,
      14, -20, 0, 3, -26, 6, -8, -10, -10, 16, -10, -9, -11, 4};

  private static int                stringKey = 0xbe;

  public ResourceHelperAbstract(MirovelClient client) throws Throwable {
    super(client);
  }

  public ResourceHelperAbstract(MirovelClient client, boolean responseAsString) throws Throwable {
    super(client, responseAsString);
  }

  public ResourceHelperAbstract(MirovelClient client, boolean responseAsString, RequestInterceptor requestInterceptor) throws Throwable {
    super(client, responseAsString, requestInterceptor);
  }

  public ResourceHelperAbstract(MirovelClient client, Converter converter) throws Throwable {
    super(client, converter);
  }

  public ResourceHelperAbstract(MirovelClient client, Converter converter, RequestInterceptor requestInterceptor) throws Throwable {
    super(client, converter, requestInterceptor);
  }

  /**
   * Builds the resource header from the primary access token, unlike the anonymous helper, which
   * uses the secondary token.
   */
  protected String getAuthenticationHeader() {
    AuthenticationHeaderBuilder headerBuilder = new AuthenticationHeaderBuilder();
    headerBuilder.withAccessToken(SecureSession.getInstance().getAccessToken());
    return headerBuilder.buildForResource();
  }

  @Override
  void handleUnauthorized(RetrofitError retrofitError, MirovelResourceHandler<T> resourceHandler, final String[] scopes, final String[] params) {
    // The private overload takes params before scopes, so the two arrays are swapped here on
    // purpose to match its signature.
    handleUnauthorized(retrofitError.getResponse().getHeaders(), resourceHandler, params, scopes);
  }

  @Override
  void handleBadRequest(MirovelResourceHandler<T> resourceHandler){
    resourceHandler.resourceCallBadRequest();
  }

  private void handleUnauthorized(final List<Header> headers, final MirovelResourceHandler<T> resourceHandler, final String[] params,
                                  final String[] scopes) {
    for (Header header : headers) {
      // The header name is compared ignoring case, and the value only needs to contain the second
      // decoded string. Both strings come from decodeString with every seed equal to the same
      // table entry.
      if ((decodeString((byte) stringTable[19], (byte) stringTable[19], (byte) stringTable[19])).intern().equalsIgnoreCase(header.getName())
          && header.getValue().contains((decodeString((byte) stringTable[13], (byte) stringTable[13], (byte) stringTable[13])).intern())) {
        // The retry flag is set before reauthorizing, so if the repeated call gets another 401,
        // handleError sends it to resourceCallError instead of looping.
        resourceHandler.setRetry(true);
        mirovelClient.reauthorize(scopes, getAuthorizationHandler(resourceHandler, params, scopes));
        return;
      }
    }
    // Reached when no header matches, including when the response has no headers at all.
    resourceHandler.resourceCallError();
  }

  /**
   * Performs the resource call, authorizing the user first when needed.
   * @param resourceHandler
   *              {@link com.mirovel.mobile.sdk.android.library.handlers.MirovelResourceHandler}
   * @param scopes
   *              {@link String[]}
   * @param params
   *              {@link String}
   * @see com.mirovel.mobile.sdk.android.library.helpers.GeneralResourceHelperAbstract#performResourceAction(com.mirovel.mobile.sdk.android.library.handlers.MirovelErrorResourceHandler, String[], String...)
   */
  @Override
  public void performResourceAction(final MirovelResourceHandler<T> resourceHandler, final String[] scopes, final String... params) {
    if (SecureSession.getInstance().hasAccessToken()) {
      performResourceActionImpl(resourceHandler, scopes, params);
    } else {
      // The handler built below repeats performResourceActionImpl with the same scopes and params
      // once authorization succeeds.
      mirovelClient.authorize(scopes, getAuthorizationHandler(resourceHandler, params, scopes));
    }
  }


  MirovelAuthorizationHandler getAuthorizationHandler(final MirovelResourceHandler<T> resourceHandler, final String[] params,
                                                      final String[] scopes) {
    // Only authorizationSuccess is overridden here; every other callback keeps the behaviour of
    // AuthorizationErrorHandler.
    return new AuthorizationErrorHandler<MirovelResourceHandler<T>>(resourceHandler) {
      @Override
      public void authorizationSuccess() {
        performResourceActionImpl(resourceHandler, scopes, params);
      }
    };
  }

  // Decodes a string from the table; the arguments select the table offset, the start value and the length
  private static String decodeString(byte offsetSeed, int startSeed, int lengthSeed) {
    final byte[] table = stringTable;
    // Output length is 16 - 3 * lengthSeed bytes. The first byte is startSeed * 18 + 87, and table
    // reading starts at offsetSeed * 15 + 4.
    int lastIndex = 16 - 3 * lengthSeed;
    int current = startSeed * 18;
    current += 87;
    int tableIndex = offsetSeed * 15;
    tableIndex += 4;
    int position = 0;
    byte[] decoded = new byte[lastIndex];
    // lastIndex now marks the final slot, so the loop returns right after filling it.
    lastIndex--;
    int previous = 0;
    int delta = 0;
    boolean write;
    if (table == null) {
      previous = current;
      delta = tableIndex;
      write = false;
    } else {
      write = true;
    }
    while (true) {
      if (write) {
        decoded[position] = (byte) current;
        if (position == lastIndex) {
          // The String(byte[], hibyte) constructor with hibyte 0 turns each byte into the char
          // with the same unsigned value, 0 to 255.
          return new String(decoded, 0);
        }
        previous = current;
        position++;
        delta = table[tableIndex];
        write = false;
        continue;
      }
      // Each later byte is the previous value plus the next table entry plus 5, cut to its low 8
      // bits when stored.
      current = previous + delta + 5;
      tableIndex++;
      write = true;
    }
  }

}
