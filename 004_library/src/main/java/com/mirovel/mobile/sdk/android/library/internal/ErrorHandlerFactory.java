/*
 * Builds a new ErrorHandler on each get call, with the mapper the ErrorMapper provider yields at
 * that moment.
 */
package com.mirovel.mobile.sdk.android.library.internal;

public final class ErrorHandlerFactory implements Factory<ErrorHandler> {
  private final ApplicationModule module;
  private final Provider<ErrorMapper> mapperProvider;

  private ErrorHandlerFactory(
      ApplicationModule module,
      Provider<ErrorMapper> mapperProvider) {
    // These checks run only when assertions are enabled; otherwise null arguments are stored as
    // is.
    assert module != null;
    this.module = module;
    assert mapperProvider != null;
    this.mapperProvider = mapperProvider;
  }

  @Override
  public ErrorHandler get() {
    return new ErrorHandler(mapperProvider.get());
  }

  public static ErrorHandlerFactory create(
      ApplicationModule module,
      Provider<ErrorMapper> mapperProvider) {
    return new ErrorHandlerFactory(module, mapperProvider);
  }
}
