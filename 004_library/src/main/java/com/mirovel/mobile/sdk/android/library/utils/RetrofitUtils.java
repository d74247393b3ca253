/*
 * Creates Retrofit RestAdapter instances that share the caller's OkClient and the BASIC log level
 * and differ only in endpoint, converter and request headers. The plain and DCR adapters target
 * the config model's base URL, while the resource adapters target its resource base URL. The
 * string variant plugs a TypedBodyConverter into the converter variant.
 */
package com.mirovel.mobile.sdk.android.library.utils;

import com.mirovel.mobile.sdk.android.library.model.MirovelClientConfigModel;

import com.mirovel.mobile.sdk.android.library.helpers.TypedBodyConverter;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.client.OkClient;
import retrofit.converter.Converter;

public class RetrofitUtils {

    public static final String HEADER_APP_PLATFORM = "X-Mirovel-App-Platform";
    public static final String HEADER_APP_IDENTIFIER = "X-Mirovel-App-Identifier";
    public static final String HEADER_APP_VERSION = "X-Mirovel-App-Version";

    /**
     * Uses Retrofit's default converter against the base URL.
     */
    public static RestAdapter getRestAdapter(MirovelClientConfigModel configModel, OkClient retrofitClient) {
        RestAdapter.Builder builder = new RestAdapter.Builder();

        // The endpoint string is read once here, so a later change to the config model's base URL
        // does not move this adapter.
        return builder.setClient(retrofitClient)
                .setEndpoint(configModel.getBaseUrl())
                .setLogLevel(RestAdapter.LogLevel.BASIC)
                .build();
    }

    /**
     * Same setup as getRestAdapter, but pointed at getResourceBaseUrl().
     */
    public static RestAdapter getResourceRestAdapter(MirovelClientConfigModel configModel, OkClient retrofitClient) {
        RestAdapter.Builder builder = new RestAdapter.Builder();

        return builder.setClient(retrofitClient)
                .setEndpoint(configModel.getResourceBaseUrl())
                .setLogLevel(RestAdapter.LogLevel.BASIC)
                .build();
    }

    public static RestAdapter getResourceAsStringRestAdapter(final MirovelClientConfigModel configModel,
                                                             final OkClient retrofitClient) {
        // A fresh converter is built for each adapter rather than shared between them.
        final TypedBodyConverter converter = new TypedBodyConverter();
        return getResourceWithConverterRestAdapter(configModel, retrofitClient, converter);
    }

    /**
     * Lets callers replace the default converter while keeping the resource endpoint and logging.
     */
    public static RestAdapter getResourceWithConverterRestAdapter(final MirovelClientConfigModel configModel,
                                                                  final OkClient retrofitClient,
                                                                  final Converter converter) {
        RestAdapter.Builder builder = new RestAdapter.Builder();

        return builder.setClient(retrofitClient)
                .setEndpoint(configModel.getResourceBaseUrl())
                .setConverter(converter)
                .setLogLevel(RestAdapter.LogLevel.BASIC)
                .build();
    }

    public static RestAdapter getDcrAdapter(final MirovelClientConfigModel configModel, OkClient retrofitClient) {
        RestAdapter.Builder builder = new RestAdapter.Builder();

        RestAdapter restAdapter = builder.setClient(retrofitClient)
                .setEndpoint(configModel.getBaseUrl())
                .setLogLevel(RestAdapter.LogLevel.BASIC)
                .setRequestInterceptor(new RequestInterceptor() {
                    @Override
                    public void intercept(RequestFacade requestFacade) {
                        // The getters are called at request time on the captured config model, so
                        // the header values reflect the model's state when each request is made,
                        // not when the adapter was built.
                        requestFacade.addHeader(HEADER_APP_PLATFORM, configModel.getAppPlatform());
                        requestFacade.addHeader(HEADER_APP_IDENTIFIER, configModel.getAppIdentifier());
                        requestFacade.addHeader(HEADER_APP_VERSION, configModel.getAppVersion());
                    }
                })
                .build();

        return restAdapter;
    }
}
