package com.mirovel.mobile.sdk.android.library.internal.utils.infinum;

import android.content.Context;

import com.mirovel.mobile.sdk.android.library.internal.OkClientBuilder;
import com.mirovel.mobile.sdk.android.library.internal.RequestInterceptor;
import com.mirovel.mobile.sdk.android.library.internal.u1421;
import com.mirovel.mobile.sdk.android.library.internal.u1d36;
import com.mirovel.mobile.sdk.android.library.internal.interceptor.PayloadEncryptionInitInterceptor;
import com.mirovel.mobile.sdk.android.library.internal.interceptor.PayloadEncryptionInterceptor;
import com.mirovel.mobile.sdk.android.library.internal.security.SecurityControls;
import com.mirovel.mobile.sdk.android.library.internal.security.storage.PayloadEncryptionSettingStorage;
import com.mirovel.mobile.sdk.android.library.model.MirovelClientConfigModel;
import com.squareup.okhttp.Interceptor;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;

import javax.inject.Inject;
import javax.inject.Singleton;

import retrofit.client.OkClient;

/**
 * One instance, so the whole SDK shares one pinned client and one cookie manager.
 */
@Singleton
public class RetrofitClientProvider {

    private final OkClient retrofitClient;

    @Inject
    public RetrofitClientProvider(final Context context, final MirovelClientConfigModel configModel, final DebugModeInterceptor debugModeInterceptor,
                                  final RootDetectedInterceptor rootDetectedInterceptor) {
        // Must run first, because the builder below picks up CookieHandler.getDefault() and would
        // otherwise get whatever handler was set before.
        configureCookieHandling(configModel);

        final int timeout = determineTimeout(configModel);
        final RetrofitClientBuilder builder = createSecuredClientBuilder(context, configModel, debugModeInterceptor, rootDetectedInterceptor);

        try {
            // Any failure while building, including a tampered key store, is rethrown as a
            // SecurityException, so the SDK never falls back to an unpinned client.
            this.retrofitClient = builder.setConnectionTimeout(timeout)
                    .setReadTimeout(timeout)
                    .setCookieStore(CookieHandler.getDefault())
                    .pinCertificates(context.getResources(), configModel.getCertificatePinningKeyStore(), configModel.getKeyStoreHash())
                    .build();
        } catch (Exception e) {
            throw new SecurityException("Failed to pin certificate", e);
        }
    }

    public OkClient getClient() {
        return retrofitClient;
    }

    private RetrofitClientBuilder createSecuredClientBuilder(final Context context, final MirovelClientConfigModel configModel,
                                                             final DebugModeInterceptor debugModeInterceptor,
                                                             final RootDetectedInterceptor rootDetectedInterceptor) {
        final RetrofitClientBuilder clientBuilder = new RetrofitClientBuilder();
        final SecurityControls securityControls = SecurityControls.getInstance();

        // Adds the debug interceptor, this checks all outgoing requests for debug flags.
        if (securityControls.isDebugDetectionEnabled()) {
            clientBuilder.addInterceptor(debugModeInterceptor);
        }

        // Adds the root interceptor, this checks all outgoing requests for root flag.
        if (securityControls.isRootDetectionEnabled()) {
            clientBuilder.addInterceptor(rootDetectedInterceptor);
        }

        // Adds the payload encryption interceptor for the api calls if enabled. Else only adds an interceptor for the configuration call.
        final PayloadEncryptionSettingStorage encryptionSetting = new PayloadEncryptionSettingStorage(context);
        // The setting is read only once, so a change after this point takes effect only when a new
        // provider is created.
        if (encryptionSetting.isEnabled()) {
            clientBuilder.addInterceptor(new PayloadEncryptionInterceptor(configModel));
        } else {
            clientBuilder.addInterceptor(new PayloadEncryptionInitInterceptor(configModel, encryptionSetting));
        }

        return clientBuilder;
    }

    private int determineTimeout(final MirovelClientConfigModel configModel) {
        final int timeout;
        // Zero or a negative value means unset and falls back to 60 * 1000 = 60000 ms for both the
        // connect and read timeouts.
        if (configModel.getHttpClientTimeout() <= 0) {
            timeout = 60 * 1000;
        } else {
            timeout = configModel.getHttpClientTimeout();
        }
        return timeout;
    }

    private void configureCookieHandling(final MirovelClientConfigModel configModel) {
        final CookieManager cookieManager = new CookieManager();
        // Replaces the process-wide default handler, which also affects other code in the app that
        // relies on CookieHandler.getDefault().
        CookieHandler.setDefault(cookieManager);

        if (configModel.shouldStoreCookies()) {
            cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
        } else {
            cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_NONE);
            // With cookies turned off, any cookies already stored are cleared as well, not just
            // blocked from now on.
            if (cookieManager.getCookieStore() != null) {
                cookieManager.getCookieStore().removeAll();
            }
        }
    }
}
