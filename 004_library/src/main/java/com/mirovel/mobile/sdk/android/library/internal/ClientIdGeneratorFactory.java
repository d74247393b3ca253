/*
 * Supplies a new ClientIdGenerator on each get call, with no caching. The constructor is private,
 * so create is the only way to build the factory.
 */
package com.mirovel.mobile.sdk.android.library.internal;

public final class ClientIdGeneratorFactory implements Factory<ClientIdGenerator> {
  private final ClientModule module;

  private ClientIdGeneratorFactory(ClientModule module) {
    assert module != null;
    this.module = module;
  }

  @Override
  public ClientIdGenerator get() {
    return new ClientIdGenerator();
  }

  public static ClientIdGeneratorFactory create(ClientModule module) {
    return new ClientIdGeneratorFactory(module);
  }
}
