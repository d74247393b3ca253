/*
 * Supplies a dependency-injection Factory that, on each get(), takes a config model and an Android
 * Context from two providers and builds a SharedPreferencesAESCryptoUtility by reflection through
 * its (MirovelClientConfigModel, Context) constructor. Instances come only from create(), and
 * nothing is cached, so every get() call yields a new object. Reflection failures and exceptions
 * from the built constructor leave get() unchecked, without a throws clause.
 */
package com.mirovel.mobile.sdk.android.library.internal;

import dagger.internal.Factory;
import javax.inject.Provider;

import android.content.Context;

import com.mirovel.mobile.sdk.android.library.model.MirovelClientConfigModel;

public final class ConfigReflectionFactory implements Factory {
  private final SecurityModule dependencies;
  private final Provider configProvider;
  private final Provider contextProvider;
  /**
   * True when assertions are disabled for this class, in which case the constructor's null checks
   * are skipped and null providers are stored as is.
   */
  private static boolean assertionsDisabled = !ConfigReflectionFactory.class.desiredAssertionStatus();

  private ConfigReflectionFactory(
      final SecurityModule dependencies,
      final Provider configProvider,
      final Provider contextProvider) {
    if (assertionsDisabled || dependencies != null) {
      this.dependencies = dependencies;
      if (assertionsDisabled || configProvider != null) {
        this.configProvider = configProvider;
        if (assertionsDisabled || contextProvider != null) {
          this.contextProvider = contextProvider;
        } else {
          throw new AssertionError();
        }
      } else {
        throw new AssertionError();
      }
    } else {
      throw new AssertionError();
    }
  }

  @Override
  public final Object get() {
    try {
      final MirovelClientConfigModel config = (MirovelClientConfigModel)this.configProvider.get();
      final Context context = (Context)this.contextProvider.get();
      try {
        return Class.forName("com.mirovel.mobile.sdk.android.library.internal.security.storage.sharedpreferences.SharedPreferencesAESCryptoUtility")
            .getDeclaredConstructor(MirovelClientConfigModel.class, Context.class)
            .newInstance(config, context);
      } catch (final Throwable throwable) {
        // Reflection wraps an exception thrown by the constructor in InvocationTargetException;
        // rethrowing its cause surfaces the constructor's own exception to the caller.
        throw throwable.getCause();
      }
    } catch (final Throwable undeclared) {
      throw sneakyThrow(undeclared);
    }
  }

  // Rethrows a checked throwable without having to declare it
  private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
    // The RuntimeException return type lets get() write throw sneakyThrow(...), which the compiler
    // accepts as ending the method.
    throw (T) thrown;
  }

  public static ConfigReflectionFactory create(
      final SecurityModule dependencies,
      final Provider configProvider,
      final Provider contextProvider) {
    return new ConfigReflectionFactory(
        dependencies,
        configProvider,
        contextProvider);
  }
}
