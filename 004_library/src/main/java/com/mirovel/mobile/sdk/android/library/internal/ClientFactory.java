package com.mirovel.mobile.sdk.android.library.internal;

import dagger.internal.Factory;
import javax.inject.Provider;

import android.content.Context;

/**
 * Provider that gathers eight dependencies from their providers and passes them to one
 * constructor.
 */
public final class ClientFactory implements Factory
{
  private final ControllerModule module;
  private final Provider contextProvider;
  private final Provider u2b2Provider;
  private final Provider u1426Provider;
  private final Provider ue07Provider;
  private final Provider uff9fProvider;
  private final Provider u1506Provider;
  private final Provider u217cProvider;
  private final ConfigReflectionFactory u207fProvider;

  private ClientFactory(ControllerModule module, Provider contextProvider, Provider u2b2Provider, Provider u1426Provider, Provider ue07Provider, Provider uff9fProvider, Provider u1506Provider, Provider u217cProvider, ConfigReflectionFactory u207fProvider)
  {
    // These checks apply only with assertions enabled; a null provider otherwise fails at the
    // first get.
    if (!assertionsDisabled && module == null) throw new AssertionError(); this.module = module;
    if (!assertionsDisabled && contextProvider == null) throw new AssertionError(); this.contextProvider = contextProvider;
    if (!assertionsDisabled && u2b2Provider == null) throw new AssertionError(); this.u2b2Provider = u2b2Provider;
    if (!assertionsDisabled && u1426Provider == null) throw new AssertionError(); this.u1426Provider = u1426Provider;
    if (!assertionsDisabled && ue07Provider == null) throw new AssertionError(); this.ue07Provider = ue07Provider;
    if (!assertionsDisabled && uff9fProvider == null) throw new AssertionError(); this.uff9fProvider = uff9fProvider;
    if (!assertionsDisabled && u1506Provider == null) throw new AssertionError(); this.u1506Provider = u1506Provider;
    if (!assertionsDisabled && u217cProvider == null) throw new AssertionError(); this.u217cProvider = u217cProvider;
    if (!assertionsDisabled && u207fProvider == null) throw new AssertionError(); this.u207fProvider = u207fProvider;
  }

  public static ClientFactory create(ControllerModule module, Provider contextProvider, Provider u2b2Provider, Provider u1426Provider, Provider ue07Provider, Provider uff9fProvider, Provider u1506Provider, Provider u217cProvider, ConfigReflectionFactory u207fProvider)
  {
    return new ClientFactory(module, contextProvider, u2b2Provider, u1426Provider, ue07Provider, uff9fProvider, u1506Provider, u217cProvider, u207fProvider);
  }

  @Override
  public final Object get()
  {
    // Every dependency is fetched again on each call, so unscoped providers yield fresh objects
    // every time.
    Context context = (Context)this.contextProvider.get();
    SecureSession u2b2Value = (SecureSession)this.u2b2Provider.get();
    CredentialsManager u1426Value = (CredentialsManager)this.u1426Provider.get();
    EnrollmentService ue07Value = (EnrollmentService)this.ue07Provider.get();
    UserProfileStore uff9fValue = (UserProfileStore)this.uff9fProvider.get();
    ProfileStorageFactory u1506Value = (ProfileStorageFactory)this.u1506Provider.get();
    FlagStorage u217cValue = (FlagStorage)this.u217cProvider.get();
    // Kept as Object because its provider type differs from the others and the constructor takes
    // it unchecked.
    Object u207fValue = this.u207fProvider.get();
    // The constructor's argument order differs from the fetch order; match it to the constructor,
    // not to the field list.
    return new EnrollmentManager(
      context, 
      u2b2Value, 
      uff9fValue, 
      u1426Value, 
      ue07Value, 
      u207fValue, 
      u1506Value, 
      u217cValue);
  }

  private static boolean assertionsDisabled = !ClientFactory.class.desiredAssertionStatus();
}
