/*
 * Builds the two authorization controllers for a Dagger graph from dependencies the graph
 * supplies. Attempt-count storages are chosen by @Named qualifier, and there are four distinct
 * names, so the pin and fingerprint counters for plain authorization and for push authorization
 * are separate bindings. The push controller takes the AuthorizationController as a dependency, so
 * the graph resolves that controller before it builds the push one. Both bindings are marked
 * @Singleton, so a component that caches scoped bindings hands out one instance of each.
 */
package com.mirovel.mobile.sdk.android.library.internal.module;

import com.mirovel.mobile.sdk.android.library.internal.controller.AuthorizationController;
import com.mirovel.mobile.sdk.android.library.internal.controller.PushAuthorizationController;
import com.mirovel.mobile.sdk.android.library.internal.model.ClientConfigModel;
import com.mirovel.mobile.sdk.android.library.internal.model.DCRModel;
import com.mirovel.mobile.sdk.android.library.internal.model.OAuthModel;
import com.mirovel.mobile.sdk.android.library.internal.security.PushMessageCryptor;
import com.mirovel.mobile.sdk.android.library.internal.security.storage.refreshtoken.AuthorizationAttemptsStorage;
import com.mirovel.mobile.sdk.android.library.internal.security.storage.refreshtoken.FingerprintRefreshTokenProvider;
import com.mirovel.mobile.sdk.android.library.internal.security.storage.refreshtoken.PinRefreshTokenProvider;
import com.mirovel.mobile.sdk.android.library.internal.service.OAuthCredentialsService;
import com.mirovel.mobile.sdk.android.library.internal.service.OAuthService;
import com.mirovel.mobile.sdk.android.library.internal.service.PushAuthorizationService;
import com.mirovel.mobile.sdk.android.library.model.MirovelClientConfigModel;

import dagger.Module;
import dagger.Provides;

import javax.inject.Named;
import javax.inject.Singleton;

@Module
public class ControllerModule {
    /**
     * The parameter order here differs from the AuthorizationController constructor order, and the
     * call below maps each argument by name: oAuthModel goes first and the fingerprint then pin
     * attempt storages go last. Swapping the two attempt storages would still compile, because
     * both share one type, but it would mix up the counters.
     */
    @Provides
    @Singleton
    AuthorizationController provideAuthorizationController(
        @Named("mirovelFingerprintAttempts") AuthorizationAttemptsStorage fingerprintAttemptsStorage,
        @Named("mirovelPinAttempts") AuthorizationAttemptsStorage pinAttemptsStorage,
        PinRefreshTokenProvider pinRefreshTokenProvider,
        FingerprintRefreshTokenProvider fingerprintRefreshTokenProvider,
        OAuthModel oAuthModel,
        OAuthService oAuthService,
        MirovelClientConfigModel configModel,
        ClientConfigModel clientConfigModel,
        DCRModel dcrModel,
        OAuthCredentialsService oAuthCredentialsService
    ) {
        return new AuthorizationController(oAuthModel,
                                           configModel,
                                           clientConfigModel,
                                           dcrModel,
                                           oAuthService,
                                           pinRefreshTokenProvider,
                                           fingerprintRefreshTokenProvider,
                                           oAuthCredentialsService,
                                           fingerprintAttemptsStorage,
                                           pinAttemptsStorage);
    }

    /**
     * This method takes the pin storage before the fingerprint one. The constructor call below
     * expects the config, service and controller first, then pin, then fingerprint, and the
     * cryptor last. Both storages share a type, so only the argument order keeps them apart.
     */
    @Provides
    @Singleton
    PushAuthorizationController providePushAuthorizationController(
        @Named("mirovelPushWithPinAttempts") AuthorizationAttemptsStorage pinAttemptsStorage,
        @Named("mirovelPushWithFingerprintAttempts") AuthorizationAttemptsStorage fingerprintAttemptsStorage,
        MirovelClientConfigModel configModel,
        AuthorizationController authorizationController,
        PushMessageCryptor pushMessageCryptor,
        PushAuthorizationService pushAuthorizationService
    ){
        return new PushAuthorizationController(
                      configModel,
                      pushAuthorizationService,
                      authorizationController,
                      pinAttemptsStorage,
                      fingerprintAttemptsStorage,
                      pushMessageCryptor
                    );
    }
}
