package com.mirovel.mobile.sdk.android.library.helpers;

import com.mirovel.mobile.sdk.android.library.MirovelClient;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelAuthorizationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelResourceHandler;
import com.mirovel.mobile.sdk.android.library.handlers.ResourceAuthorizationHandler;

import java.util.List;

import retrofit.RetrofitError;
import retrofit.client.Header;
import retrofit.converter.Converter;

import unnamed.PayloadBuilder;

/**
 * Developers can extend this class and add custom, resource type specific, methods to new resource helper. For example they could add
 * getUserfriends method that will do GET on users/friends resource on backend. For this usually a separate service interface should be
 * created.
 *
 *         Class that implements behaviour of a typical resource rest helper extends this one. This class can be used if you are planning to
 *         implement your own rest service helpers. Authorization happens automatically for any resource requests.
 */
public abstract class ResourceHelperAbstract<T> extends GeneralResourceHelperAbstract<MirovelResourceHandler<T>> {

  /**
   * Read only by decodeString. Each entry is the step between two consecutive output bytes, so
   * changing one entry alters every later character of that decoded string.
   */
  private static final byte[] encodedBytes = {117, 83, -47, -60, 5, 5, 47, -15, -47, 6, 17, 8, -4, -1, 16, 11, 7, -14, 20, 0,
      -3, 26, -6, 8, 10, 10, -16, 10, 9, 11, -4};

  private static int seed = 57;

  public ResourceHelperAbstract(final MirovelClient client) {
    super(client);
  }

  public ResourceHelperAbstract(final MirovelClient client, final boolean converterToString) {
    super(client, converterToString);
  }

  public ResourceHelperAbstract(final MirovelClient client, final Converter converter) {
    super(client, converter);
  }

  protected String getAuthenticationHeader() {
    return new PayloadBuilder().setBody(client.getAccessToken()).buildPlain();
  }

  @Override
  void handleUnauthorized(final RetrofitError getError, final MirovelResourceHandler<T> resourceHandler, final String[] scopes,
                      final String[] args) {
    // getResponse is non-null here because handleError returns early when it is null.
    handleRetryHeaders(getError.getResponse().getHeaders(), resourceHandler, args, scopes);
  }

  @Override
  void handleBadRequest(final MirovelResourceHandler<T> resourceHandler) {
    resourceHandler.resourceCallBadRequest();
  }

  // re-authorizes once when a matching header carries the expected value
  private void handleRetryHeaders(final List<Header> headers, final MirovelResourceHandler<T> resourceHandler,
      final String[] args, final String[] scopes) {

    // Only the first header whose name and value match the two decoded strings triggers
    // reauthorize. retry is set beforehand, so a second 401 ends in resourceCallError. equals
    // compares content, so intern does not change the result.
    for (final Header nextHeader : headers) {
      if (decodeString(encodedBytes[19], encodedBytes[19], -encodedBytes[13]).intern().equalsIgnoreCase(nextHeader.getName())
          && nextHeader.getValue().contains(decodeString(-encodedBytes[13], -encodedBytes[13], encodedBytes[19]).intern())) {
        resourceHandler.setRetry(true);
        MirovelAuthorizationHandler authHandler = createAuthorizationHandler(resourceHandler, args, scopes);
        client.reauthorize(scopes, authHandler);
        return;
      }
    }

    resourceHandler.resourceCallError(); // no special error has been captured, but auth token can be expired nevertheless
  }

  @Override
  public void performResourceAction(final MirovelResourceHandler<T> resourceHandler, final String[] scopes, final String... args) {
    if (client.getAccessToken() == null) {
      MirovelAuthorizationHandler authHandler = createAuthorizationHandler(resourceHandler, args, scopes);
      // Without an access token, the user-scoped authorize flow runs first, and
      // authorizationSuccess replays the request.
      client.authorize(scopes, authHandler);
    } else {
      performResourceActionImpl(resourceHandler, scopes, args);
    }
  }

  MirovelAuthorizationHandler createAuthorizationHandler(final MirovelResourceHandler<T> resourceHandler,
      final String[] args, final String[] scopes) {
    return new ResourceAuthorizationHandler<MirovelResourceHandler<T>>(resourceHandler) {
      @Override
      public void authorizationSuccess() {
        ResourceHelperAbstract.this.performResourceActionImpl(resourceHandler, scopes, args);
      }
    };
  }

  /**
   * Output length is 16 - 3 * lengthSeed, and reading starts at index 19 - 15 * offsetSeed. The
   * first byte is 18 * valueSeed + 87, and each next byte is the previous value minus the current
   * table entry plus 5. Only the low 8 bits are stored.
   */
  private static String decodeString(int valueSeed, int lengthSeed, int offsetSeed) {
    int index = -1;
    byte[] encoded = encodedBytes;
    int lastIndex = 16 - 3 * lengthSeed;
    int position = 19 - offsetSeed * 15;
    int value = valueSeed * 18;
    value += 87;
    byte[] result = new byte[lastIndex];
    lastIndex--;
    int previous = 0;
    int delta = 0;
    boolean emit;
    if (encoded == null) {
      previous = lastIndex;
      delta = value;
      emit = false;
    } else {
      emit = true;
    }
    while (true) {
      if (emit) {
        index++;
        result[index] = (byte) value;
        if (index == lastIndex) {
          // The hibyte constructor turns each byte into a char with a zero high byte, so the
          // result does not depend on the platform charset.
          return new String(result, 0);
        }
        previous = value;
        delta = encoded[position];
        emit = false;
        continue;
      }
      position++;
      value = previous - delta + 5;
      emit = true;
    }
  }
}
