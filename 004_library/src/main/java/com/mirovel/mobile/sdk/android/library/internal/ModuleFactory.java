/*
 * Supplies the value returned by SecretStoreModule.ˊ, fetching a Context and a
 * ProfileStorageFactory from its two providers on every get() call. The constructor is private, so
 * instances come only from create.
 */
package com.mirovel.mobile.sdk.android.library.internal;

import dagger.internal.Factory;
import javax.inject.Provider;

import android.content.Context;

public final class ModuleFactory implements Factory
{
  private final SecretStoreModule module;
  private final Provider contextProvider;
  private final Provider configProvider;

  private ModuleFactory(SecretStoreModule module, Provider contextProvider, Provider configProvider) {
    // These checks run only when assertions are enabled. Without them, a null provider fails
    // later, in get().
    if (!assertionsDisabled && module == null) throw new AssertionError(); this.module = module;
    if (!assertionsDisabled && contextProvider == null) throw new AssertionError(); this.contextProvider = contextProvider;
    if (!assertionsDisabled && configProvider == null) throw new AssertionError(); this.configProvider = configProvider;
  }

  public static ModuleFactory create(SecretStoreModule module, Provider contextProvider, Provider configProvider)
  {
    return new ModuleFactory(module, contextProvider, configProvider);
  }

  @Override
  public final Object get()
  {
    // The second argument comes from configProvider but is cast to ProfileStorageFactory, so that
    // provider must yield one or the call throws ClassCastException.
    return SecretStoreModule.ˊ(
      (Context)this.contextProvider.get(), 
      (ProfileStorageFactory)this.configProvider.get());
  }

  private static boolean assertionsDisabled = !ModuleFactory.class.desiredAssertionStatus();
}
