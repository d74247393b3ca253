/*
 * Provides a single PushMessageCryptor per component, built from the EnrollmentModel and the
 * OAuthCredentialsService. This module includes no other modules, so both dependencies must be
 * bound by other modules in the same component.
 */
package com.mirovel.mobile.sdk.android.library.internal.module;

import com.mirovel.mobile.sdk.android.library.internal.model.EnrollmentModel;
import com.mirovel.mobile.sdk.android.library.internal.security.PushMessageCryptor;
import com.mirovel.mobile.sdk.android.library.internal.service.OAuthCredentialsService;

import dagger.Module;
import dagger.Provides;

import javax.inject.Singleton;

@Module
public class SecurityModule {

  @Provides
  @Singleton
  PushMessageCryptor providePushMessageCryptor(final EnrollmentModel enrollmentModel, final OAuthCredentialsService oAuthCredentialsService) {
    return new PushMessageCryptor(enrollmentModel, oAuthCredentialsService);
  }

}
