/*
 * Supplies the dependency graph with named SharedPreferencesStorage instances, attempt-counting
 * AuthorizationAttemptsStorage objects built on top of them, and the two refresh-token providers.
 * A @Named qualifier tells each SharedPreferencesStorage binding apart, and its text is also the
 * store name passed to the constructor. Each AuthorizationAttemptsStorage asks for the storage
 * with the same qualifier. Every binding is @Singleton, so within one component all consumers of a
 * given type and qualifier share one instance.
 */
package com.mirovel.mobile.sdk.android.library.internal.module;

import android.content.Context;

import com.mirovel.mobile.sdk.android.library.internal.security.storage.refreshtoken.AuthorizationAttemptsStorage;
import com.mirovel.mobile.sdk.android.library.internal.security.storage.refreshtoken.FingerprintRefreshTokenProvider;
import com.mirovel.mobile.sdk.android.library.internal.security.storage.refreshtoken.PinRefreshTokenProvider;
import com.mirovel.mobile.sdk.android.library.internal.utils.SharedPreferencesStorage;
import com.mirovel.mobile.sdk.android.library.model.MirovelClientConfigModel;

import dagger.Module;
import dagger.Provides;

import javax.inject.Named;
import javax.inject.Singleton;

/**
 * Including ContextModule lets each method here receive a Context. MirovelClientConfigModel must
 * still be bound somewhere in the same component, or Dagger cannot complete the graph.
 */
@Module(includes = ContextModule.class)
public class StorageModule {

    @Provides
    @Singleton
    @Named("mirovelClientCredentials")
    SharedPreferencesStorage provideCredentialsStorage(final Context context) {
        // Injection matches on the @Named qualifier only, so changing this string passes a
        // different name to SharedPreferencesStorage while every injection site keeps receiving
        // this binding.
        return new SharedPreferencesStorage(context, "mirovelClientCredentials");
    }

    @Provides
    @Singleton
    @Named("mirovelPGPKeys")
    SharedPreferencesStorage providePGPStorage(final Context context) {
        return new SharedPreferencesStorage(context, "mirovelPGPKeys");
    }

    @Provides
    @Singleton
    @Named("mirovelPinAttempts")
    SharedPreferencesStorage providePinAttemptsStorage(final Context context) {
        return new SharedPreferencesStorage(context, "mirovelPinAttempts");
    }

    @Provides
    @Singleton
    @Named("mirovelPushWithPinAttempts")
    SharedPreferencesStorage providePushWithPinAttemptsStorage(final Context context) {
        return new SharedPreferencesStorage(context, "mirovelPushWithPinAttempts");
    }

    @Provides
    @Singleton
    @Named("mirovelFingerprintAttempts")
    SharedPreferencesStorage provideFingerprintsAttemptsStorage(final Context context) {
        return new SharedPreferencesStorage(context, "mirovelFingerprintAttempts");
    }

    @Provides
    @Singleton
    @Named("mirovelPushWithFingerprintAttempts")
    SharedPreferencesStorage providePushWithFingerprintsAttemptsStorage(final Context context) {
        return new SharedPreferencesStorage(context, "mirovelPushWithFingerprintAttempts");
    }

    /**
     * The qualifier text also names a SharedPreferencesStorage binding, but Dagger keys bindings
     * by type plus qualifier, so the two do not clash. The parameter's qualifier ties this object
     * to the PIN-attempts store.
     */
    @Provides
    @Singleton
    @Named("mirovelPinAttempts")
    AuthorizationAttemptsStorage providePinAuthorizationAttemptsStorage(
            @Named("mirovelPinAttempts") final SharedPreferencesStorage attemptsStorage,
            final MirovelClientConfigModel configModel
    ) {
        // The second argument is the config's getMaxPinFailures() value. The push-with-PIN,
        // fingerprint and push-with-fingerprint methods below pass that same value.
        return new AuthorizationAttemptsStorage(attemptsStorage, configModel.getMaxPinFailures());
    }

    @Provides
    @Singleton
    @Named("mirovelPushWithPinAttempts")
    AuthorizationAttemptsStorage providePushWithPinAuthorizationAttemptsStorage(
            @Named("mirovelPushWithPinAttempts") final SharedPreferencesStorage attemptsStorage,
            final MirovelClientConfigModel configModel
    ) {
        return new AuthorizationAttemptsStorage(attemptsStorage, configModel.getMaxPinFailures());
    }

    @Provides
    @Singleton
    @Named("mirovelFingerprintAttempts")
    AuthorizationAttemptsStorage provideFingerprintAuthorizationAttemptsStorage(
            @Named("mirovelFingerprintAttempts") final SharedPreferencesStorage attemptsStorage,
            final MirovelClientConfigModel configModel
    ) {
        return new AuthorizationAttemptsStorage(attemptsStorage, configModel.getMaxPinFailures());
    }

    @Provides
    @Singleton
    @Named("mirovelPushWithFingerprintAttempts")
    AuthorizationAttemptsStorage providePushWithFingerprintAuthorizationAttemptsStorage(
            @Named("mirovelPushWithFingerprintAttempts") final SharedPreferencesStorage attemptsStorage,
            final MirovelClientConfigModel configModel
    ) {
        return new AuthorizationAttemptsStorage(attemptsStorage, configModel.getMaxPinFailures());
    }

    /**
     * Both refresh-token providers take only the Context and carry no qualifier, so the component
     * can hold just one binding of each type.
     */
    @Provides
    @Singleton
    PinRefreshTokenProvider providePinRefreshTokenProvider(final Context context) {
        return new PinRefreshTokenProvider(context);
    }

    @Provides
    @Singleton
    FingerprintRefreshTokenProvider provideFingerprintRefreshTokenProvider(final Context context) {
        return new FingerprintRefreshTokenProvider(context);
    }

}
