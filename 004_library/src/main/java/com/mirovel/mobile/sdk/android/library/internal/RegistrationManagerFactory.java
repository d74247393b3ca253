/*
 * Assembles a new RegistrationManager on each get call from five providers. Each provider is
 * resolved at that moment, so the manager gets whatever instances they yield then. The factory is
 * built only through create.
 */
package com.mirovel.mobile.sdk.android.library.internal;

public final class RegistrationManagerFactory implements Factory<RegistrationManager> {
  private final ApplicationModule module;
  private final Provider<Connector> connectorProvider;
  private final Provider<Cache> cacheProvider;
  private final Provider<Parser> parserProvider;
  private final Provider<UserStorage> userStorageProvider;
  private final Provider<Config> configProvider;

  private RegistrationManagerFactory(
      ApplicationModule module,
      Provider<Connector> connectorProvider,
      Provider<Cache> cacheProvider,
      Provider<Parser> parserProvider,
      Provider<UserStorage> userStorageProvider,
      Provider<Config> configProvider) {
    // These null checks run only when assertions are enabled; otherwise a null provider fails
    // later, with a NullPointerException inside get.
    assert module != null;
    this.module = module;
    assert connectorProvider != null;
    this.connectorProvider = connectorProvider;
    assert cacheProvider != null;
    this.cacheProvider = cacheProvider;
    assert parserProvider != null;
    this.parserProvider = parserProvider;
    assert userStorageProvider != null;
    this.userStorageProvider = userStorageProvider;
    assert configProvider != null;
    this.configProvider = configProvider;
  }

  @Override
  public RegistrationManager get() {
    // Each provider is asked for a new value on every get, and none is cached between calls.
    final Connector connector = connectorProvider.get();
    final Cache cache = cacheProvider.get();
    final Parser parser = parserProvider.get();
    final UserStorage userStorage = userStorageProvider.get();
    final Config config = configProvider.get();
    // The constructor takes userStorage first, unlike the field order, so these arguments follow
    // RegistrationManager's parameter order.
    return new RegistrationManager(userStorage, connector, cache, parser, config);
  }

  public static RegistrationManagerFactory create(
      ApplicationModule module,
      Provider<Connector> connectorProvider,
      Provider<Cache> cacheProvider,
      Provider<Parser> parserProvider,
      Provider<UserStorage> userStorageProvider,
      Provider<Config> configProvider) {
    return new RegistrationManagerFactory(module, connectorProvider, cacheProvider, parserProvider, userStorageProvider, configProvider);
  }
}
