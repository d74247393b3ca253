/*
 * Dagger factory that builds an OAuthCredentialsService around the storage from its provider; each
 * get call constructs a new service and asks the provider again.
 */
package com.mirovel.mobile.sdk.android.library.internal.service;

import com.mirovel.mobile.sdk.android.library.internal.utils.SharedPreferencesStorage;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class OAuthCredentialsService_Factory implements Factory<OAuthCredentialsService> {
  private final Provider<SharedPreferencesStorage> storageProvider;

  /**
   * The assert rejects a null provider only when assertions are enabled.
   */
  public OAuthCredentialsService_Factory(
      Provider<SharedPreferencesStorage> storageProvider) {
    assert storageProvider != null;
    this.storageProvider = storageProvider;
  }

  @Override
  public OAuthCredentialsService get() {
    return new OAuthCredentialsService(
        storageProvider.get());
  }

  public static Factory<OAuthCredentialsService> create(
      Provider<SharedPreferencesStorage> storageProvider) {
    return new OAuthCredentialsService_Factory(storageProvider);
  }
}
