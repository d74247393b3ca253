package com.mirovel.example;

import com.mirovel.mobile.sdk.android.library.MirovelClient;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelResourceHandler;
import com.mirovel.mobile.sdk.android.library.helpers.AnonymousGetResourceHelper;
import com.mirovel.mobile.sdk.android.library.helpers.GetResourceHelper;

import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.Path;

/**
 * How the example app reads its resource server with the SDK's resource helpers.
 */
public final class ExampleResources {

    private ExampleResources() {
    }

    /** The example app's resource API. */
    public interface ResourceApi {
        @GET("/{name}")
        void get(@Header("Authorization") String authorization, @Path("name") String name, Callback<Map<String, String>> callback);

        @GET("/{name}")
        void get(@Path("name") String name, Callback<Map<String, String>> callback);
    }

    /** How the example app reads a resource as the user. */
    public static final class UserResource extends GetResourceHelper<Map<String, String>> {
        public UserResource(final MirovelClient client) throws Throwable {
            super(client);
        }

        @Override
        protected void getResourceImpl(final MirovelResourceHandler<Map<String, String>> handler, final String[] scopes, final String[] params) {
            // params[0] names the resource, so at least one param is required.
            getRestAdapter().create(ResourceApi.class).get(getAuthenticationHeader(), params[0], new Callback<Map<String, String>>() {
                @Override
                public void success(final Map<String, String> body, final Response response) {
                    handler.resourceSuccess(body);
                }

                @Override
                public void failure(final RetrofitError error) {
                    handleError(error, handler, scopes, params);
                }
            });
        }
    }

    /** How the example app reads a resource as the client. */
    public static final class ClientResource extends AnonymousGetResourceHelper<Map<String, String>> {
        public ClientResource(final MirovelClient client) throws Throwable {
            super(client);
        }

        @Override
        protected void getResourceImpl(final MirovelResourceHandler<Map<String, String>> handler, final String[] scopes, final String[] params) {
            getRestAdapter().create(ResourceApi.class).get(getAnonymousAuthenticationHeader(), params[0], new Callback<Map<String, String>>() {
                @Override
                public void success(final Map<String, String> body, final Response response) {
                    handler.resourceSuccess(body);
                }

                @Override
                public void failure(final RetrofitError error) {
                    handleError(error, handler, scopes, params);
                }
            });
        }
    }
}
