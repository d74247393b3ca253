/*
 * Fetches the configuration of the registered client and keeps its PIN policy in memory.
 * getClientConfig authenticates with the DCR client id and secret and stores the policy before
 * notifying the handler; getPinPolicy returns null until a fetch has succeeded.
 */
package com.mirovel.mobile.sdk.android.library.model;

import com.mirovel.mobile.sdk.android.library.handlers.ClientConfigHandler;
import com.mirovel.mobile.sdk.android.library.model.entity.ClientConfigResponse;
import com.mirovel.mobile.sdk.android.library.model.entity.PinPolicy;
import com.mirovel.mobile.sdk.android.library.utils.AuthenticationHeaderBuilder;
import com.mirovel.mobile.sdk.android.library.utils.RetrofitUtils;
import com.mirovel.mobile.sdk.android.library.utils.infinum.RetrofitClientProvider;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.Path;

public class ClientConfigModel {

  private final ClientConfigClient clientConfigClient;
  private final DCRModel dcrModel;
  private PinPolicy pinPolicy;

  public ClientConfigModel(final MirovelClientConfigModel configModel, final DCRModel dcrModel) {
    this.clientConfigClient = RetrofitUtils.getDcrAdapter(configModel, RetrofitClientProvider.getRetrofitClient())
        .create(ClientConfigClient.class);
    this.dcrModel = dcrModel;
  }

  /**
   * DCR credentials must already exist, since they are read without a null check. On failure
   * pinPolicy keeps whatever value it had before.
   */
  public void getClientConfig(final ClientConfigHandler clientConfigHandler) {
    final String clientId = dcrModel.getOAuthClientCredentials().getClientId();
    final String credentials = new AuthenticationHeaderBuilder()
        .withUsername(clientId)
        .withPassword(dcrModel.getOAuthClientCredentials().getClientSecret())
        .build();
    clientConfigClient.getClientConfig(credentials, clientId, new Callback<ClientConfigResponse>() {
          @Override
          public void success(final ClientConfigResponse clientConfigResponse, final Response response) {
            // The policy is stored before the handler runs, so the handler can already read it
            // through getPinPolicy.
            pinPolicy = clientConfigResponse.getPinPolicy();
            clientConfigHandler.clientConfigSuccess();
          }

          @Override
          public void failure(final RetrofitError error) {
            clientConfigHandler.clientConfigError();
          }
        }
    );
  }

  public PinPolicy getPinPolicy() {
    return pinPolicy;
  }

  /**
   * Built on the DCR adapter rather than the REST adapter; the Authorization header carries the
   * client id and secret.
   */
  private interface ClientConfigClient {
    @GET("/oauth/client/{client_id}/config")
    void getClientConfig(
        @Header("Authorization") String authorization, @Path("client_id") String clientId, Callback<ClientConfigResponse> callback);
  }

}
