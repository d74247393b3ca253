/*
 * Creates an OAuthCredentialsService by passing the SharedPreferencesStorage from its provider to
 * ServiceModule.provideOAuthCredentialsService, and throws if the result is null. The storage
 * qualifier does not appear in this class, so the caller must supply the provider for the
 * correctly named storage.
 */
package com.mirovel.mobile.sdk.android.library.internal.module;

import com.mirovel.mobile.sdk.android.library.internal.service.OAuthCredentialsService;
import com.mirovel.mobile.sdk.android.library.internal.utils.SharedPreferencesStorage;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ServiceModule_ProvideOAuthCredentialsServiceFactory implements Factory<OAuthCredentialsService> {
  private final ServiceModule module;

  private final Provider<SharedPreferencesStorage> storageProvider;

  /**
   * Any Provider of SharedPreferencesStorage is accepted here. The qualifier is not checked, so
   * choosing the right provider is the caller's job.
   */
  public ServiceModule_ProvideOAuthCredentialsServiceFactory(ServiceModule module,
      Provider<SharedPreferencesStorage> storageProvider) {  
    // This check is active only with assertions enabled.
    assert module != null;
    this.module = module;
    assert storageProvider != null;
    this.storageProvider = storageProvider;
  }

  @Override
  public OAuthCredentialsService get() {  
    // The storage is fetched again on every call. Reuse depends on how the storage provider is
    // scoped.
    OAuthCredentialsService provided = module.provideOAuthCredentialsService(storageProvider.get());
    // This enforces the non-null contract of the provides method.
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  /**
   * This static wrapper around the constructor returns a Factory.
   */
  public static Factory<OAuthCredentialsService> create(ServiceModule module,
      Provider<SharedPreferencesStorage> storageProvider) {  
    return new ServiceModule_ProvideOAuthCredentialsServiceFactory(module, storageProvider);
  }
}
