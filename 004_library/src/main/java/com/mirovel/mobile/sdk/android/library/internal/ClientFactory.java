/*
 * Builds an EnrollmentManager on every get() call by taking one value from each of seven injected
 * providers plus the config factory and passing them to its constructor. The constructor is
 * private, so instances come only from the static create method. The dependencies are fixed at
 * construction. get() asks each provider again on every call, so whether the manager receives
 * shared or fresh collaborators depends on how those providers are scoped.
 */
package com.mirovel.mobile.sdk.android.library.internal;

import dagger.internal.Factory;
import javax.inject.Provider;

import android.content.Context;

public final class ClientFactory implements Factory
{
  private final ControllerModule module;
  private final Provider contextProvider;
  private final Provider sessionProvider;
  private final Provider credentialsManagerProvider;
  private final Provider enrollmentServiceProvider;
  private final Provider userProfileStoreProvider;
  private final Provider profileStorageFactoryProvider;
  private final Provider flagStorageProvider;
  private final ConfigReflectionFactory configProvider;

  private ClientFactory(ControllerModule module, Provider contextProvider, Provider sessionProvider, Provider credentialsManagerProvider, Provider enrollmentServiceProvider, Provider userProfileStoreProvider, Provider profileStorageFactoryProvider, Provider flagStorageProvider, ConfigReflectionFactory configProvider)
  {
    // Each null check runs only when assertions are enabled for this class. Without them, a null
    // dependency is stored silently and only shows up later as a NullPointerException inside
    // get().
    if (!assertionsDisabled && module == null) throw new AssertionError(); this.module = module;
    if (!assertionsDisabled && contextProvider == null) throw new AssertionError(); this.contextProvider = contextProvider;
    if (!assertionsDisabled && sessionProvider == null) throw new AssertionError(); this.sessionProvider = sessionProvider;
    if (!assertionsDisabled && credentialsManagerProvider == null) throw new AssertionError(); this.credentialsManagerProvider = credentialsManagerProvider;
    if (!assertionsDisabled && enrollmentServiceProvider == null) throw new AssertionError(); this.enrollmentServiceProvider = enrollmentServiceProvider;
    if (!assertionsDisabled && userProfileStoreProvider == null) throw new AssertionError(); this.userProfileStoreProvider = userProfileStoreProvider;
    if (!assertionsDisabled && profileStorageFactoryProvider == null) throw new AssertionError(); this.profileStorageFactoryProvider = profileStorageFactoryProvider;
    if (!assertionsDisabled && flagStorageProvider == null) throw new AssertionError(); this.flagStorageProvider = flagStorageProvider;
    if (!assertionsDisabled && configProvider == null) throw new AssertionError(); this.configProvider = configProvider;
  }

  /**
   * create takes its arguments in the same order as the private constructor, which stores each one
   * in the matching field.
   */
  public static ClientFactory create(ControllerModule module, Provider contextProvider, Provider sessionProvider, Provider credentialsManagerProvider, Provider enrollmentServiceProvider, Provider userProfileStoreProvider, Provider profileStorageFactoryProvider, Provider flagStorageProvider, ConfigReflectionFactory configProvider)
  {
    return new ClientFactory(module, contextProvider, sessionProvider, credentialsManagerProvider, enrollmentServiceProvider, userProfileStoreProvider, profileStorageFactoryProvider, flagStorageProvider, configProvider);
  }

  @Override
  public final Object get()
  {
    // The casts are not checked when the factory is wired. A provider that yields another type
    // fails here with ClassCastException on the first get(), not at construction.
    Context context = (Context)this.contextProvider.get();
    SecureSession sessionValue = (SecureSession)this.sessionProvider.get();
    CredentialsManager credentialsManagerValue = (CredentialsManager)this.credentialsManagerProvider.get();
    EnrollmentService enrollmentServiceValue = (EnrollmentService)this.enrollmentServiceProvider.get();
    UserProfileStore userProfileStoreValue = (UserProfileStore)this.userProfileStoreProvider.get();
    ProfileStorageFactory profileStorageFactoryValue = (ProfileStorageFactory)this.profileStorageFactoryProvider.get();
    FlagStorage flagStorageValue = (FlagStorage)this.flagStorageProvider.get();
    // The config factory is typed directly, so its result is passed on as a plain Object with no
    // cast.
    Object configValue = this.configProvider.get();
    // The arguments follow the EnrollmentManager constructor order, which puts the user profile
    // store before the credentials manager, unlike the field order. Keep the two lists aligned
    // when either side changes.
    return new EnrollmentManager(
      context, 
      sessionValue, 
      userProfileStoreValue, 
      credentialsManagerValue, 
      enrollmentServiceValue, 
      configValue, 
      profileStorageFactoryValue, 
      flagStorageValue);
  }

  /**
   * Computed once when the class is initialized, from the assertion status requested for this
   * class. Every null check in the constructor reads this flag.
   */
  private static boolean assertionsDisabled = !ClientFactory.class.desiredAssertionStatus();
}
