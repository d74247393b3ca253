/*
 * Hands out a new CryptoHelper on each get call. Instances of the factory come only through
 * create, since the constructor is private, and need a ClientModule.
 */
package com.mirovel.mobile.sdk.android.library.internal;

public final class CryptoHelperFactory implements Factory<CryptoHelper> {
  private final ClientModule module;

  private CryptoHelperFactory(ClientModule module) {
    assert module != null;
    this.module = module;
  }

  @Override
  public CryptoHelper get() {
    return new CryptoHelper();
  }

  public static CryptoHelperFactory create(ClientModule module) {
    return new CryptoHelperFactory(module);
  }
}
