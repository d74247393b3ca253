/*
 * Fetches the client's PIN policy from a per-client config endpoint and keeps it in memory for
 * later reads. The constructor builds a Retrofit API from the adapter that
 * ResourceRequestHandler.getDcrAdapter returns. fetchClientConfig reads the client credentials
 * from the registration manager, builds an Authorization header from the id and secret, and makes
 * an asynchronous call. On success it stores the policy and tells the handler; on failure it only
 * tells the handler. getClientConfig returns null until a fetch has succeeded.
 */
package com.mirovel.mobile.sdk.android.library.model;

import com.mirovel.mobile.sdk.android.library.handlers.ClientConfigHandler;
import com.mirovel.mobile.sdk.android.library.handlers.ResourceRequestHandler;
import com.mirovel.mobile.sdk.android.library.model.entity.ClientCredentials;
import com.mirovel.mobile.sdk.android.library.model.entity.ClientSettings;
import com.mirovel.mobile.sdk.android.library.model.entity.PinPolicy;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.Path;

import unnamed.HttpClientProvider;
import unnamed.TokenHeaderBuilder;

public final class ClientConfigFetcher {
    /**
     * Written only by a successful fetch, so a failed fetch leaves any earlier policy in place.
     */
    private PinPolicy clientConfig;
    private ClientConfigApi clientConfigApi;
    private ClientRegistrationManager clientProvider;

    public ClientConfigFetcher(final MirovelClientConfigModel config, ClientRegistrationManager clientProvider) {
        RestAdapter restAdapter = ResourceRequestHandler.getDcrAdapter(config, HttpClientProvider.getClient());
        this.clientConfigApi = restAdapter.create(ClientConfigApi.class);
        this.clientProvider = clientProvider;
    }

    public void fetchClientConfig(final ClientConfigHandler clientConfigHandler) {
        final ClientCredentials credentials = clientProvider.getClientCredentials();
        final String authorizationCode =
                new TokenHeaderBuilder().setClientId(credentials.getClientId()).setSecret(credentials.getClientSecret()).build();
        // The client id goes both into the header value and into the {client_id} path segment.
        clientConfigApi.getClientConfig(authorizationCode, credentials.getClientId(), new Callback<ClientSettings>() {
            @Override
            public void success(final ClientSettings pinPolicy, final Response response) {
                // The response body is a ClientSettings; only its PIN policy is kept.
                clientConfig = pinPolicy.getPinPolicy();
                clientConfigHandler.clientConfigSuccess();
            }

            @Override
            public void failure(final RetrofitError error) {
                clientConfigHandler.clientConfigError();
            }
        });
    }

    public PinPolicy getClientConfig() {
        return clientConfig;
    }

    /**
     * Leaves every field null, so only the two-argument constructor yields an instance that can
     * fetch.
     */
    public ClientConfigFetcher() {}

    interface ClientConfigApi {
        @GET("/oauth/client/{client_id}/config")
        void getClientConfig(@Header("Authorization") String token, @Path("client_id") String clientId, Callback<ClientSettings> callback);
    }
}
