/*
 * Creates a new SessionManager on each get call with the handler and config fetched from their
 * providers at that moment. The factory comes only through create, and its constructor asserts
 * that all arguments are non-null.
 */
package com.mirovel.mobile.sdk.android.library.internal;

public final class SessionManagerFactory implements Factory<SessionManager> {
  private final ApplicationModule module;
  private final Provider<SessionHandler> handlerProvider;
  private final Provider<Config> configProvider;

  private SessionManagerFactory(
      ApplicationModule module,
      Provider<SessionHandler> handlerProvider,
      Provider<Config> configProvider) {
    assert module != null;
    this.module = module;
    assert handlerProvider != null;
    this.handlerProvider = handlerProvider;
    assert configProvider != null;
    this.configProvider = configProvider;
  }

  @Override
  public SessionManager get() {
    // Handler and config are fetched in SessionManager's parameter order.
    return new SessionManager(handlerProvider.get(), configProvider.get());
  }

  public static SessionManagerFactory create(
      ApplicationModule module,
      Provider<SessionHandler> handlerProvider,
      Provider<Config> configProvider) {
    return new SessionManagerFactory(module, handlerProvider, configProvider);
  }
}
