/*
 * Creates Retrofit RestAdapters for the SDK's endpoints. Every factory starts from one shared
 * builder that sets the given OkClient, a request interceptor and a log level, then adds an
 * endpoint. The plain and JWKS adapters use UserAgentRequestInterceptor on the base URL, and the
 * JWKS one also swaps in TypedBodyConverter. The DCR adapter uses DCRRequestInterceptor instead,
 * and the resource variant returns an unbuilt builder pointed at the resource base URL.
 */
package com.mirovel.mobile.sdk.android.library.internal.utils;

import com.mirovel.mobile.sdk.android.library.helpers.TypedBodyConverter;

import com.mirovel.mobile.sdk.android.library.internal.interceptor.DCRRequestInterceptor;
import com.mirovel.mobile.sdk.android.library.internal.interceptor.UserAgentRequestInterceptor;
import com.mirovel.mobile.sdk.android.library.internal.security.SecurityControls;
import com.mirovel.mobile.sdk.android.library.model.MirovelClientConfigModel;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.client.OkClient;

public class RetrofitUtils {

    public static RestAdapter getRestAdapter(final MirovelClientConfigModel configModel, final OkClient retrofitClient) {
        return prepareRestAdapterBuilderWithCommonSettings(retrofitClient, new UserAgentRequestInterceptor(configModel))
                .setEndpoint(configModel.getBaseUrl())
                .build();
    }

    public static RestAdapter getDcrAdapter(final MirovelClientConfigModel configModel, final OkClient retrofitClient) {
        return prepareRestAdapterBuilderWithCommonSettings(retrofitClient, new DCRRequestInterceptor(configModel))
                .setEndpoint(configModel.getBaseUrl())
                .build();
    }

    public static RestAdapter getJwksAdapter(final MirovelClientConfigModel configModel, final OkClient retrofitClient) {
        return prepareRestAdapterBuilderWithCommonSettings(retrofitClient, new UserAgentRequestInterceptor(configModel))
                .setEndpoint(configModel.getBaseUrl())
                .setConverter(new TypedBodyConverter())
                .build();
    }

    /**
     * Returned unbuilt so the caller can add further settings before calling build(). Each call
     * yields a new builder.
     */
    public static RestAdapter.Builder getResourceRestAdapterBuilder(final MirovelClientConfigModel configModel, final OkClient retrofitClient) {
        return prepareRestAdapterBuilderWithCommonSettings(retrofitClient, new UserAgentRequestInterceptor(configModel))
                .setEndpoint(configModel.getResourceBaseUrl());
    }

    /**
     * Each call creates a new Builder, so adapters share only the client and interceptor objects
     * passed in.
     */
    private static RestAdapter.Builder prepareRestAdapterBuilderWithCommonSettings(final OkClient retrofitClient, final RequestInterceptor requestInterceptor) {
        return new RestAdapter.Builder()
                .setClient(retrofitClient)
                .setLogLevel(getLogLevel())
                .setRequestInterceptor(requestInterceptor);
    }

    /**
     * The flag is read from SecurityControls each time an adapter is created, so changing it
     * affects only adapters built afterwards. FULL logs request and response headers and bodies.
     */
    private static RestAdapter.LogLevel getLogLevel() {
        if (SecurityControls.getInstance().isRetrofitLogEnabled()) {
            return RestAdapter.LogLevel.FULL;
        } else {
            return RestAdapter.LogLevel.NONE;
        }
    }
}
