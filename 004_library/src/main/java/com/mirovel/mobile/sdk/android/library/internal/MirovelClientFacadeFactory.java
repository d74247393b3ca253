/*
 * Supplies a dependency-injection Factory that builds a MirovelClientFacade from eight injected
 * providers. create() is the only way to obtain an instance; it stores the providers unchanged,
 * and get() asks each one for a value and passes the values in a fixed order to the facade
 * constructor. Nothing is cached here, so each get() call builds a new facade, though the
 * providers may hand back shared instances.
 */
package com.mirovel.mobile.sdk.android.library.internal;

import com.mirovel.mobile.sdk.android.library.internal.utils.infinum.RetrofitClientProvider;
import dagger.internal.Factory;
import javax.inject.Provider;

import android.content.Context;

import com.mirovel.mobile.sdk.android.library.model.MirovelClientConfigModel;

public final class MirovelClientFacadeFactory implements Factory {
  /**
   * The providers are raw types, so their values are cast in get(); each must yield the type of
   * the matching facade constructor parameter.
   */
  private final Provider contextProvider;
  private final Provider configProvider;
  private final Provider authenticationManagerProvider;
  private final Provider authenticationRequestHandlerProvider;
  private final Provider enrollmentManagerProvider;
  private final Provider retrofitClientProvider;
  private final Provider pinValidatorProvider;
  private final Provider jwksVerifierProvider;
  /**
   * True when assertions are disabled for this class; then every null check in the constructor is
   * skipped and a null provider is stored as is, failing only when get() calls it.
   */
  private static boolean assertionsDisabled = !MirovelClientFacadeFactory.class.desiredAssertionStatus();

  private MirovelClientFacadeFactory(final Provider contextProvider,
                        final Provider configProvider,
                        final Provider authenticationManagerProvider,
                        final Provider authenticationRequestHandlerProvider,
                        final Provider enrollmentManagerProvider,
                        final Provider retrofitClientProvider,
                        final Provider pinValidatorProvider,
                        final Provider jwksVerifierProvider) {
    // With assertions enabled, the checks run in parameter order and the first null provider
    // throws AssertionError, so no instance is created.
    if (assertionsDisabled || contextProvider != null) {
      this.contextProvider = contextProvider;
      if (assertionsDisabled || configProvider != null) {
        this.configProvider = configProvider;
        if (assertionsDisabled || authenticationManagerProvider != null) {
          this.authenticationManagerProvider = authenticationManagerProvider;
          if (assertionsDisabled || authenticationRequestHandlerProvider != null) {
            this.authenticationRequestHandlerProvider = authenticationRequestHandlerProvider;
            if (assertionsDisabled || enrollmentManagerProvider != null) {
              this.enrollmentManagerProvider = enrollmentManagerProvider;
              if (assertionsDisabled || retrofitClientProvider != null) {
                this.retrofitClientProvider = retrofitClientProvider;
                if (assertionsDisabled || pinValidatorProvider != null) {
                  this.pinValidatorProvider = pinValidatorProvider;
                  if (assertionsDisabled || jwksVerifierProvider != null) {
                    this.jwksVerifierProvider = jwksVerifierProvider;
                    // All eight final fields are assigned on this single path; every else branch
                    // exits by throwing.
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
        (AuthenticationManager)this.authenticationManagerProvider.get(),
        (AuthenticationRequestHandler)this.authenticationRequestHandlerProvider.get(),
        (EnrollmentManager)this.enrollmentManagerProvider.get(),
        (RetrofitClientProvider)this.retrofitClientProvider.get(),
        (ClientPinValidator)this.pinValidatorProvider.get(),
        (JwksVerifier)this.jwksVerifierProvider.get()
    );
  }

  /**
   * All eight parameters share the raw Provider type, so passing them in a different order still
   * compiles; the mistake shows up only when get() casts a value to the wrong type.
   */
  public static MirovelClientFacadeFactory create(final Provider contextProvider,
                                     final Provider configProvider,
                                     final Provider authenticationManagerProvider,
                                     final Provider authenticationRequestHandlerProvider,
                                     final Provider enrollmentManagerProvider,
                                     final Provider retrofitClientProvider,
                                     final Provider pinValidatorProvider,
                                     final Provider jwksVerifierProvider) {
    return new MirovelClientFacadeFactory(
        contextProvider,
        configProvider,
        authenticationManagerProvider,
        authenticationRequestHandlerProvider,
        enrollmentManagerProvider,
        retrofitClientProvider,
        pinValidatorProvider,
        jwksVerifierProvider);
  }
}
