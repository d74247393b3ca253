/*
 * Turns resource request outcomes into callbacks on a MirovelErrorResourceHandler and builds
 * Retrofit RestAdapters. Each static factory makes a request interceptor from the client config
 * and attaches the given OkClient. It then reads a boolean through two reflective calls, a static
 * no-argument method that returns an object and then a no-argument getter on it, to pick FULL or
 * NONE logging, and sets the endpoint from the config. Any failure in a factory passes through
 * rethrow, so checked exceptions reach the caller undeclared.
 */
package com.mirovel.mobile.sdk.android.library.handlers;

import com.mirovel.mobile.sdk.android.library.interceptor.DcrRequestInterceptor;
import com.mirovel.mobile.sdk.android.library.interceptor.UserAgentRequestInterceptor;
import com.mirovel.mobile.sdk.android.library.model.MirovelClientConfigModel;

import retrofit.RestAdapter;
import retrofit.client.OkClient;

import unnamed.ReflectiveBootstrap;
import unnamed.StringConverter;

public class ResourceRequestHandler<T extends MirovelErrorResourceHandler> implements RequestHandler {

  /**
   * Target of the error callbacks. The no-argument constructor leaves it null, so an instance
   * built that way throws a NullPointerException on any callback that uses it.
   */
  private T resourceHandler;

  // encoded string data, read by decodeString
  private static final byte[] ENCODED_STRINGS = {32, 1, -51, -96, 33, 5, -84, 80, -1, 4, 0, -10, -7, 10, -7, -69, 73, 5,
      -78, 84, -12, 1, 10, -83, 70, 6, 3, 8};
  private static int stringSeed = 64;

  public ResourceRequestHandler(final T callback) {
    resourceHandler = callback;
  }

  public ResourceRequestHandler() {
  }

  @Override
  public void requestSuccess() {

  }

  @Override
  public void requestError() {
    resourceHandler.resourceCallErrorAuthenticationFailed();
  }

  @Override
  public void requestErrorInvalidRequest() {
    resourceHandler.resourceCallBadRequest();
  }

  /**
   * The first not-authenticated result only sets the retry flag and reports nothing. A later one,
   * seen with the flag already set, reports an unauthorized client. The check must come before
   * setRetry(true), or the first result would already be reported.
   */
  @Override
  public void requestErrorNotAuthenticated() {
    // a call that was already retried reports an unauthorized client
    if (resourceHandler.isRetry()) {
      resourceHandler.getUnauthorizedClient();
    }
    // mark the call as retried
    resourceHandler.setRetry(true);
  }

  @Override
  public void requestErrorInvalidGrant(final int remaining) {
    // Invalid-grant and too-many-PIN-failure results are not mapped to callbacks here. Both throw
    // an UnsupportedOperationException whose message decodeString builds, using the table entry at
    // index 10 as all three seeds.
    final byte seed = ENCODED_STRINGS[10];
    throw new UnsupportedOperationException(decodeString(seed, seed, seed).intern());
  }

  @Override
  public void requestErrorTooManyPinFailures() {
    final byte seed = ENCODED_STRINGS[10];
    throw new UnsupportedOperationException(decodeString(seed, seed, seed).intern());
  }

  @Override
  public void requestErrorUnauthorizedClient() {
    resourceHandler.getUnauthorizedClient();
  }

  @Override
  public void requestErrorInvalidScope() {
    resourceHandler.getScopeError();
  }

  @Override
  public void requestErrorInvalidGrantType() {
    resourceHandler.getInvalidGrantType();
  }

  @Override
  public void requestErrorInvalidApplication() {
    resourceHandler.resourceCallErrorAuthenticationFailed();
  }

  // builds a string from a start value and the running deltas stored in ENCODED_STRINGS
  private static String decodeString(final short valueSeed, final short indexSeed, final byte lengthSeed) {
    // The seeds fix the start index (4 - 2*indexSeed), the first value (3*valueSeed + 78) and the
    // length (25 - 3*lengthSeed). For example, lengthSeed 8 gives a one-byte result holding only
    // the first value. An indexSeed above 2 makes the first delta read throw, and a lengthSeed of
    // 9 or more gives a negative array size.
    int index = 4 - 2 * indexSeed;
    int value = 3 * valueSeed + 78;
    final byte[] decoded = new byte[25 - 3 * lengthSeed];
    final int last = decoded.length - 1;
    int position = 0;
    while (true) {
      // Casting to byte keeps only the low eight bits, so the running int may leave the byte range
      // and still wraps.
      decoded[position] = (byte) value;
      if (position == last) {
        // The hibyte String constructor with 0 turns each byte into the char of its unsigned
        // value, 0 to 255.
        return new String(decoded, 0);
      }
      value += ENCODED_STRINGS[index++];
      position++;
    }
  }

  /**
   * Builds a finished adapter on the main base URL, using the user-agent interceptor.
   */
  public static RestAdapter getRestAdapter(final MirovelClientConfigModel configModel, final OkClient retrofitClient) {
    try {
      final UserAgentRequestInterceptor interceptor = new UserAgentRequestInterceptor(configModel);
      final RestAdapter.Builder builder = new RestAdapter.Builder().setClient(retrofitClient);
      // whether full logging is enabled is read through reflection
      Object instance;
      try {
        instance = ReflectiveBootstrap.loadClass("\u02c9").getMethod("\u02ca", null).invoke(null, null);
      } catch (Throwable e) {
        // Reflection wraps an exception thrown by the invoked method, so rethrowing its cause lets
        // the original exception reach the outer catch.
        throw e.getCause();
      }
      boolean fullLogging;
      try {
        // The result is cast to Boolean and unboxed, so a null return would throw a
        // NullPointerException here.
        fullLogging = (Boolean) ReflectiveBootstrap.loadClass("\u02c9").getMethod("\u02bb", null).invoke(instance, null);
      } catch (Throwable e) {
        throw e.getCause();
      }
      return builder.setLogLevel(fullLogging ? RestAdapter.LogLevel.FULL : RestAdapter.LogLevel.NONE)
          .setRequestInterceptor(interceptor).setEndpoint(configModel.getBaseUrl()).build();
    } catch (Throwable throwable) {
      // rethrow never returns. The throw in front only tells the compiler that the method ends
      // here.
      throw rethrow(throwable);
    }
  }

  /**
   * Same steps as getRestAdapter, but requests go through DcrRequestInterceptor instead of the
   * user-agent interceptor.
   */
  public static RestAdapter getDcrAdapter(final MirovelClientConfigModel configModel, final OkClient retrofitClient) {
    try {
      final DcrRequestInterceptor interceptor = new DcrRequestInterceptor(configModel);
      final RestAdapter.Builder builder = new RestAdapter.Builder().setClient(retrofitClient);
      Object instance;
      try {
        instance = ReflectiveBootstrap.loadClass("\u02c9").getMethod("\u02ca", null).invoke(null, null);
      } catch (Throwable e) {
        throw e.getCause();
      }
      boolean fullLogging;
      try {
        fullLogging = (Boolean) ReflectiveBootstrap.loadClass("\u02c9").getMethod("\u02bb", null).invoke(instance, null);
      } catch (Throwable e) {
        throw e.getCause();
      }
      return builder.setLogLevel(fullLogging ? RestAdapter.LogLevel.FULL : RestAdapter.LogLevel.NONE)
          .setRequestInterceptor(interceptor).setEndpoint(configModel.getBaseUrl()).build();
    } catch (Throwable throwable) {
      throw rethrow(throwable);
    }
  }

  /**
   * Like getRestAdapter, plus a StringConverter set in place of the adapter's default converter.
   */
  public static RestAdapter getJwksAdapter(final MirovelClientConfigModel configModel, final OkClient retrofitClient) {
    try {
      final UserAgentRequestInterceptor interceptor = new UserAgentRequestInterceptor(configModel);
      final RestAdapter.Builder builder = new RestAdapter.Builder().setClient(retrofitClient);
      Object instance;
      try {
        instance = ReflectiveBootstrap.loadClass("\u02c9").getMethod("\u02ca", null).invoke(null, null);
      } catch (Throwable e) {
        throw e.getCause();
      }
      boolean fullLogging;
      try {
        fullLogging = (Boolean) ReflectiveBootstrap.loadClass("\u02c9").getMethod("\u02bb", null).invoke(instance, null);
      } catch (Throwable e) {
        throw e.getCause();
      }
      return builder.setLogLevel(fullLogging ? RestAdapter.LogLevel.FULL : RestAdapter.LogLevel.NONE)
          .setRequestInterceptor(interceptor).setEndpoint(configModel.getBaseUrl()).setConverter(new StringConverter())
          .build();
    } catch (Throwable throwable) {
      throw rethrow(throwable);
    }
  }

  /**
   * Returns the builder unbuilt and pointed at the resource base URL, so the caller can add
   * settings before build().
   */
  public static RestAdapter.Builder getResourceRestAdapterBuilder(final MirovelClientConfigModel configModel,
                                                                  final OkClient retrofitClient) {
    try {
      final UserAgentRequestInterceptor interceptor = new UserAgentRequestInterceptor(configModel);
      final RestAdapter.Builder builder = new RestAdapter.Builder().setClient(retrofitClient);
      Object instance;
      try {
        instance = ReflectiveBootstrap.loadClass("\u02c9").getMethod("\u02ca", null).invoke(null, null);
      } catch (Throwable e) {
        throw e.getCause();
      }
      boolean fullLogging;
      try {
        fullLogging = (Boolean) ReflectiveBootstrap.loadClass("\u02c9").getMethod("\u02bb", null).invoke(instance, null);
      } catch (Throwable e) {
        throw e.getCause();
      }
      return builder.setLogLevel(fullLogging ? RestAdapter.LogLevel.FULL : RestAdapter.LogLevel.NONE)
          .setRequestInterceptor(interceptor).setEndpoint(configModel.getResourceBaseUrl());
    } catch (Throwable throwable) {
      throw rethrow(throwable);
    }
  }

  /**
   * Common part of the factories without an endpoint. The caller supplies the interceptor and
   * still has to set the endpoint.
   */
  private static RestAdapter.Builder prepareRestAdapterBuilderWithCommonSettings(final OkClient retrofitClient,
                                                                                 final UserAgentRequestInterceptor requestInterceptor) {
    try {
      final RestAdapter.Builder builder = new RestAdapter.Builder().setClient(retrofitClient);
      Object instance;
      try {
        instance = ReflectiveBootstrap.loadClass("\u02c9").getMethod("\u02ca", null).invoke(null, null);
      } catch (Throwable e) {
        throw e.getCause();
      }
      boolean fullLogging;
      try {
        fullLogging = (Boolean) ReflectiveBootstrap.loadClass("\u02c9").getMethod("\u02bb", null).invoke(instance, null);
      } catch (Throwable e) {
        throw e.getCause();
      }
      return builder.setLogLevel(fullLogging ? RestAdapter.LogLevel.FULL : RestAdapter.LogLevel.NONE)
          .setRequestInterceptor(requestInterceptor);
    } catch (Throwable throwable) {
      throw rethrow(throwable);
    }
  }

  /**
   * Returns the same FULL or NONE choice the factories make inline, but declares Throwable instead
   * of passing failures through rethrow.
   */
  private static RestAdapter.LogLevel getLogLevel() throws Throwable {
    Object instance;
    try {
      instance = ReflectiveBootstrap.loadClass("\u02c9").getMethod("\u02ca", null).invoke(null, null);
    } catch (Throwable e) {
      throw e.getCause();
    }
    boolean fullLogging;
    try {
      fullLogging = (Boolean) ReflectiveBootstrap.loadClass("\u02c9").getMethod("\u02bb", null).invoke(instance, null);
    } catch (Throwable e) {
      throw e.getCause();
    }
    if (fullLogging) {
      return RestAdapter.LogLevel.FULL;
    }
    return RestAdapter.LogLevel.NONE;
  }

  // rethrows any throwable without declaring it
  private static <E extends Throwable> RuntimeException rethrow(final Throwable thrown) throws E {
    // The cast to the type variable is erased and not checked at run time, so the original
    // throwable leaves unchanged, whether checked or not. The RuntimeException return value is
    // never produced.
    throw (E) thrown;
  }
}
