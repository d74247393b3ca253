/*
 * Supplies a dependency-injection Factory that, on each get(), builds a PushMessageCryptor by
 * reflection from a ProfileStorageFactory taken from a provider and a
 * SharedPreferencesAESCryptoUtility made by the ConfigReflectionFactory. The utility comes from
 * calling that factory directly, so every call yields a new cryptor with its own new utility.
 * Exceptions leave get() unchecked, as in ConfigReflectionFactory.
 */
package com.mirovel.mobile.sdk.android.library.internal;

import dagger.internal.Factory;
import javax.inject.Provider;

public final class StorageReflectionFactory implements Factory {
  private final SecurityModule dependencies;
  private final Provider storageProvider;
  private final ConfigReflectionFactory configFactory;
  private static boolean assertionsDisabled = !StorageReflectionFactory.class.desiredAssertionStatus();

  private StorageReflectionFactory(
      final SecurityModule dependencies,
      final Provider storageProvider,
      final ConfigReflectionFactory configFactory) {
    if (assertionsDisabled || dependencies != null) {
      this.dependencies = dependencies;
      if (assertionsDisabled || storageProvider != null) {
        this.storageProvider = storageProvider;
        if (assertionsDisabled || configFactory != null) {
          this.configFactory = configFactory;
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
      final ProfileStorageFactory storage = (ProfileStorageFactory)this.storageProvider.get();
      final Object config = this.configFactory.get();
      try {
        return Class.forName("com.mirovel.mobile.sdk.android.library.internal.security.PushMessageCryptor")
            .getDeclaredConstructor(ProfileStorageFactory.class,
                Class.forName("com.mirovel.mobile.sdk.android.library.internal.security.storage.sharedpreferences.SharedPreferencesAESCryptoUtility"))
            .newInstance(storage, config);
      } catch (final Throwable throwable) {
        // Unwraps the InvocationTargetException that reflection adds around a constructor failure.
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

  public static StorageReflectionFactory create(
      final SecurityModule dependencies,
      final Provider storageProvider,
      final ConfigReflectionFactory configFactory) {
    return new StorageReflectionFactory(
        dependencies,
        storageProvider,
        configFactory);
  }
}
