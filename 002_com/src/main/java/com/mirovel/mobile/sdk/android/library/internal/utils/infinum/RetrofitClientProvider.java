/*
 * Builds the three HTTP clients the library uses and hands them out as a singleton. The
 * constructor first installs a process-wide cookie manager and works out one timeout. It then
 * builds three OkClientBuilders, each starting with the debug and root interceptors that
 * SecurityControls enables. One client adds payload handling and the others add a user or client
 * token interceptor. Each then passes through pinned(), which applies the timeout, the default
 * cookie handler and certificate pinning.
 */
package com.mirovel.mobile.sdk.android.library.internal.utils.infinum;

import android.content.Context;

import com.mirovel.mobile.sdk.android.library.internal.InvalidGrantInterceptor;
import com.mirovel.mobile.sdk.android.library.internal.OkClientBuilder;
import com.mirovel.mobile.sdk.android.library.internal.RequestInterceptor;
import com.mirovel.mobile.sdk.android.library.internal.ClientTokenInterceptor;
import com.mirovel.mobile.sdk.android.library.internal.UserTokenInterceptor;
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

@Singleton
public class RetrofitClientProvider {

    /**
     * The main client. It carries either payload encryption or invalid-grant handling, chosen from
     * the stored setting when the provider is constructed.
     */
    private final OkClient retrofitClient;
    private final OkClient resourceClient;
    private final OkClient anonymousResourceClient;

    @Inject
    public RetrofitClientProvider(final Context context, final MirovelClientConfigModel configModel, final Interceptor debugModeInterceptor,
                                  final RequestInterceptor rootDetectedInterceptor, final UserTokenInterceptor userTokenInterceptor,
                                  final ClientTokenInterceptor clientTokenInterceptor) {
        // Must run first: it installs the default CookieHandler that pinned() reads later, so
        // moving it down would attach an older or null handler to the clients.
        configureCookieHandling(configModel);

        // One value serves as both the connect and the read timeout for all three clients.
        final int timeout = determineTimeout(configModel);

        try {
            // Any exception while building or pinning any client is rewrapped below, so the
            // provider either holds all three clients or is never created.
            this.retrofitClient = pinned(addPayloadEncryption(createSecuredClientBuilder(debugModeInterceptor, rootDetectedInterceptor),
                    context, configModel), context, configModel, timeout);
            // Each client gets a fresh builder, so the user and client token interceptors never
            // share a client. The token interceptor comes after the debug and root interceptors.
            this.resourceClient = pinned(createSecuredClientBuilder(debugModeInterceptor, rootDetectedInterceptor)
                    .addInterceptor(userTokenInterceptor), context, configModel, timeout);
            this.anonymousResourceClient = pinned(createSecuredClientBuilder(debugModeInterceptor, rootDetectedInterceptor)
                    .addInterceptor(clientTokenInterceptor), context, configModel, timeout);
        } catch (Exception e) {
            // Checked key store, certificate and I/O failures become an unchecked
            // SecurityException, which also fails the injection that asked for this provider.
            throw new SecurityException("Failed to pin certificate", e);
        }
    }

    public OkClient getClient() {
        return retrofitClient;
    }

    /**
     * The client for the app's resource calls: it sends the user's access token.
     */
    public OkClient getResourceClient() {
        return resourceClient;
    }

    /**
     * The client for anonymous resource calls: it sends the client's access token.
     */
    public OkClient getAnonymousResourceClient() {
        return anonymousResourceClient;
    }

    /**
     * Shared settings are applied after the interceptors are added. The key store resource id and
     * its expected hash both come from the configuration.
     */
    private static OkClient pinned(final OkClientBuilder builder, final Context context, final MirovelClientConfigModel configModel,
                                   final int timeout) throws Exception {
        return builder.connectTimeout(timeout)
                .readTimeout(timeout)
                .cookieHandler(CookieHandler.getDefault())
                .pinCertificate(context.getResources(), configModel.getCertificatePinningKeyStore(), configModel.getKeyStoreHash())
                .build();
    }

    private OkClientBuilder createSecuredClientBuilder(final Interceptor debugModeInterceptor,
                                                       final RequestInterceptor rootDetectedInterceptor) {
        final OkClientBuilder clientBuilder = new OkClientBuilder();
        // The detection flags only decide, at construction time, whether each interceptor is added
        // to the builder.
        final SecurityControls securityControls = SecurityControls.getInstance();

        if (securityControls.isDebugDetectionEnabled()) {
            clientBuilder.addInterceptor(debugModeInterceptor);
        }

        if (securityControls.isRootDetectionEnabled()) {
            clientBuilder.addInterceptor(rootDetectedInterceptor);
        }

        return clientBuilder;
    }

    private OkClientBuilder addPayloadEncryption(final OkClientBuilder clientBuilder, final Context context,
                                                 final MirovelClientConfigModel configModel) {
        // The setting is read from storage once per provider, and exactly one of the two
        // interceptors is added.
        final PayloadEncryptionSettingStorage encryptionSetting = new PayloadEncryptionSettingStorage(context);
        if (encryptionSetting.isEnabled()) {
            clientBuilder.addInterceptor(new PayloadEncryptionInterceptor(configModel));
        } else {
            clientBuilder.addInterceptor(new InvalidGrantInterceptor(configModel, encryptionSetting));
        }

        return clientBuilder;
    }

    private int determineTimeout(final MirovelClientConfigModel configModel) {
        final int timeout;
        // Zero or negative configured values fall back to 60000 ms: 0 gives 60000, while 15000
        // stays 15000.
        if (configModel.getHttpClientTimeout() <= 0) {
            timeout = 60 * 1000;
        } else {
            timeout = configModel.getHttpClientTimeout();
        }
        return timeout;
    }

    private void configureCookieHandling(final MirovelClientConfigModel configModel) {
        final CookieManager cookieManager = new CookieManager();
        // Installed as the default for the whole process before its policy is set, replacing any
        // handler that other code registered earlier.
        CookieHandler.setDefault(cookieManager);

        if (configModel.shouldStoreCookies()) {
            cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
        } else {
            // With storage off, cookies are refused, and anything already in this new manager's
            // store is removed.
            cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_NONE);
            if (cookieManager.getCookieStore() != null) {
                cookieManager.getCookieStore().removeAll();
            }
        }
    }
}
