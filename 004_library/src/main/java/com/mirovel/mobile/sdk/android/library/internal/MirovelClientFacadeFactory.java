package com.mirovel.mobile.sdk.android.library.internal;

import com.mirovel.mobile.sdk.android.library.internal.utils.infinum.RetrofitClientProvider;
import dagger.internal.Factory;
import javax.inject.Provider;

import android.content.Context;

import com.mirovel.mobile.sdk.android.library.model.MirovelClientConfigModel;

/**
 * Builds the client from eight providers, each queried afresh on every call to ˊ(); the factory
 * itself holds no built instance.
 */
public final class MirovelClientFacadeFactory implements Factory {
  private final Provider contextProvider;
  private final Provider configProvider;
  private final Provider ufe76Provider;
  private final Provider ufe7aProvider;
  private final Provider uff70Provider;
  private final Provider u1d6aProvider;
  private final Provider u131Provider;
  private final Provider u2d0Provider;
  private static boolean assertionsDisabled = !MirovelClientFacadeFactory.class.desiredAssertionStatus();

  private MirovelClientFacadeFactory(final Provider contextProvider,
                        final Provider configProvider,
                        final Provider ufe76Provider,
                        final Provider ufe7aProvider,
                        final Provider uff70Provider,
                        final Provider u1d6aProvider,
                        final Provider u131Provider,
                        final Provider u2d0Provider) {
    // Each provider must be non-null when assertions are enabled; with assertions disabled the
    // nulls are stored and only fail later when ˊ() dereferences them.
    if (assertionsDisabled || contextProvider != null) {
      this.contextProvider = contextProvider;
      if (assertionsDisabled || configProvider != null) {
        this.configProvider = configProvider;
        if (assertionsDisabled || ufe76Provider != null) {
          this.ufe76Provider = ufe76Provider;
          if (assertionsDisabled || ufe7aProvider != null) {
            this.ufe7aProvider = ufe7aProvider;
            if (assertionsDisabled || uff70Provider != null) {
              this.uff70Provider = uff70Provider;
              if (assertionsDisabled || u1d6aProvider != null) {
                this.u1d6aProvider = u1d6aProvider;
                if (assertionsDisabled || u131Provider != null) {
                  this.u131Provider = u131Provider;
                  if (assertionsDisabled || u2d0Provider != null) {
                    this.u2d0Provider = u2d0Provider;
                    // Returning here keeps every final field assigned exactly once on the success
                    // path; each else branch throws instead.
                    return;
                  } else {
                    throw new AssertionError();
                  }
                } else {
                  throw new AssertionError();
                }
              } else {
                throw new AssertionError();
              }
            } else {
              throw new AssertionError();
            }
          } else {
            throw new AssertionError();
          }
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
    // Argument order must match the MirovelClientFacade constructor; the casts throw ClassCastException if a
    // provider yields the wrong type.
    return new MirovelClientFacade(
        (Context)this.contextProvider.get(),
        (MirovelClientConfigModel)this.configProvider.get(),
        (AuthenticationManager)this.ufe76Provider.get(),
        (AuthenticationRequestHandler)this.ufe7aProvider.get(),
        (EnrollmentManager)this.uff70Provider.get(),
        (RetrofitClientProvider)this.u1d6aProvider.get(),
        (ClientPinValidator)this.u131Provider.get(),
        (JwksVerifier)this.u2d0Provider.get()
    );
  }

  /**
   * Static entry point; callers use this instead of the private constructor, so the null checks
   * above always run.
   */
  public static MirovelClientFacadeFactory create(final Provider contextProvider,
                                     final Provider configProvider,
                                     final Provider ufe76Provider,
                                     final Provider ufe7aProvider,
                                     final Provider uff70Provider,
                                     final Provider u1d6aProvider,
                                     final Provider u131Provider,
                                     final Provider u2d0Provider) {
    return new MirovelClientFacadeFactory(
        contextProvider,
        configProvider,
        ufe76Provider,
        ufe7aProvider,
        uff70Provider,
        u1d6aProvider,
        u131Provider,
        u2d0Provider);
  }
}
