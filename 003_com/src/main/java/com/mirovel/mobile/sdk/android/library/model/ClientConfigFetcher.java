/*
 * Fetches a client's PIN policy over HTTP and keeps it for later reads. The two-argument
 * constructor builds a Retrofit proxy for ClientConfigApi and stores the credential source.
 * fetchClientConfig then sends an asynchronous GET carrying those credentials, stores the returned
 * policy and signals the handler, and getClientConfig reads the stored value. joinWithSpaces is a
 * separate static string helper.
 */
package com.mirovel.mobile.sdk.android.library.model;

import com.mirovel.mobile.sdk.android.library.handlers.ClientConfigHandler;
import com.mirovel.mobile.sdk.android.library.model.entity.PinChallenge;
import com.mirovel.mobile.sdk.android.library.model.entity.PinPolicy;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.Path;

import unnamed.HttpClientHolder;
import unnamed.PayloadBuilder;
import unnamed.ServiceRegistry;

public final class ClientConfigFetcher {

  private ClientConfigApi configApi;

  /**
   * Written only by the success callback, so it stays null until a fetch succeeds and keeps the
   * previous policy after a failed one.
   */
  private PinPolicy clientConfig;

  private ClientRegistrationManager configStore;

  public ClientConfigFetcher(final MirovelClientConfigModel clientConfigModel, final ClientRegistrationManager configStore) {
    RestAdapter restAdapter = ServiceRegistry.createRestAdapterWithHeaders(clientConfigModel, HttpClientHolder.getClient());
    configApi = restAdapter.create(ClientConfigFetcher.ClientConfigApi.class);
    this.configStore = configStore;
  }

  public ClientConfigFetcher() {
  }

  public final void fetchClientConfig(final ClientConfigHandler clientConfigHandler) {
    final String clientId = configStore.getClientCredentials().getClientId();
    // The client id goes in as head and the secret as tail, and the built string is sent as the
    // Authorization header.
    String payload = new PayloadBuilder()
        .setHead(clientId)
        .setTail(configStore.getClientCredentials().getClientSecret())
        .build();
    // Retrofit runs the request asynchronously, so this method returns before either callback
    // method runs.
    configApi.getClientConfig(payload, clientId, new Callback<PinChallenge>() {
      @Override
      public final void success(final PinChallenge clientConfigResponse, final Response response) {
        clientConfig = clientConfigResponse.getPinPolicy();
        clientConfigHandler.clientConfigSuccess();
      }

      @Override
      public final void failure(final RetrofitError error) {
        clientConfigHandler.clientConfigError();
      }
    });
  }

  public final PinPolicy getClientConfig() {
    return clientConfig;
  }

  public static String joinWithSpaces(final String[] items) {
    StringBuilder out = new StringBuilder();
    for (String item : items) {
      // The separator is skipped until something has been appended: ["a","b"] gives "a b", an
      // empty array gives "", and a leading empty item adds no space, so ["", "x"] gives "x".
      if (out.length() > 0) {
        out.append(' ');
      }
      out.append(item);
    }
    return out.toString();
  }

  interface ClientConfigApi {
    @GET("/oauth/client/{client_id}/config")
    void getClientConfig(@Header("Authorization") String payload, @Path("client_id") String clientId, Callback<PinChallenge> cb);
  }
}
