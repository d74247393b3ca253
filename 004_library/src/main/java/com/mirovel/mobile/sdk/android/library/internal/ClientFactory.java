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
  private final u157d module;
  private final Provider contextProvider;
  private final Provider u2b2Provider;
  private final Provider u1426Provider;
  private final Provider ue07Provider;
  private final Provider uff9fProvider;
  private final Provider u1506Provider;
  private final Provider u217cProvider;
  private final u207f u207fProvider;

  private ClientFactory(u157d module, Provider contextProvider, Provider u2b2Provider, Provider u1426Provider, Provider ue07Provider, Provider uff9fProvider, Provider u1506Provider, Provider u217cProvider, u207f u207fProvider)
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

  public static ClientFactory create(u157d module, Provider contextProvider, Provider u2b2Provider, Provider u1426Provider, Provider ue07Provider, Provider uff9fProvider, Provider u1506Provider, Provider u217cProvider, u207f u207fProvider)
  {
    return new ClientFactory(module, contextProvider, u2b2Provider, u1426Provider, ue07Provider, uff9fProvider, u1506Provider, u217cProvider, u207fProvider);
  }

  @Override
  public final Object get()
  {
    // Every dependency is fetched again on each call, so unscoped providers yield fresh objects
    // every time.
    Context context = (Context)this.contextProvider.ˊ();
    SecureSession u2b2Value = (SecureSession)this.u2b2Provider.ˊ();
    u1426 u1426Value = (u1426)this.u1426Provider.ˊ();
    ue07 ue07Value = (ue07)this.ue07Provider.ˊ();
    UserProfileStore uff9fValue = (UserProfileStore)this.uff9fProvider.ˊ();
    ProfileStorageFactory u1506Value = (ProfileStorageFactory)this.u1506Provider.ˊ();
    FlagStorage u217cValue = (FlagStorage)this.u217cProvider.ˊ();
    // Kept as Object because its provider type differs from the others and the constructor takes
    // it unchecked.
    Object u207fValue = this.u207fProvider.ˊ();
    // The constructor's argument order differs from the fetch order; match it to the constructor,
    // not to the field list.
    return new uff70(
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
