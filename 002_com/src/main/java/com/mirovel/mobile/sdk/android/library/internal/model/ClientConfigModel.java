/*
 * Fetches the client configuration from the server and caches its PIN policy and list of allowed
 * function ids for later queries. getClientConfig builds a Basic authorization header from the
 * stored client credentials and sends an asynchronous request. Only the success callback fills the
 * two cached fields, and it does so before notifying the handler, so getPinPolicy and
 * isFunctionAllowed return data only after a successful call. A failed request leaves any earlier
 * cached values unchanged.
 */
package com.mirovel.mobile.sdk.android.library.internal.model;

import com.mirovel.mobile.sdk.android.library.internal.handlers.ClientConfigHandler;
import com.mirovel.mobile.sdk.android.library.internal.model.entity.ClientConfigResponse;
import com.mirovel.mobile.sdk.android.library.internal.model.entity.OAuthClientCredentials;
import com.mirovel.mobile.sdk.android.library.internal.model.entity.PinPolicy;
import com.mirovel.mobile.sdk.android.library.internal.retrofit.ClientConfigClient;
import com.mirovel.mobile.sdk.android.library.internal.service.OAuthCredentialsService;
import com.mirovel.mobile.sdk.android.library.internal.utils.AuthenticationHeaderBuilder;
import com.mirovel.mobile.sdk.android.library.internal.utils.RetrofitUtils;
import com.mirovel.mobile.sdk.android.library.internal.utils.infinum.RetrofitClientProvider;
import com.mirovel.mobile.sdk.android.library.model.MirovelClientConfigModel;

import java.util.List;

import javax.inject.Inject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ClientConfigModel {

  /**
   * Null until the first successful response; every later success replaces the whole list.
   */
  private List<String> allowedFunctions;
  private PinPolicy pinPolicy;
  private final ClientConfigClient clientConfigClient;
  private final OAuthCredentialsService oAuthCredentialsService;

  @Inject
  public ClientConfigModel(final MirovelClientConfigModel configModel, final RetrofitClientProvider retrofitClientProvider, final OAuthCredentialsService oAuthCredentialsService) {
    // Built with the same adapter helper that DCRModel uses, on the shared HTTP client from the
    // provider.
    clientConfigClient = RetrofitUtils.getDcrAdapter(configModel, retrofitClientProvider.getClient()).create(ClientConfigClient.class);
    this.oAuthCredentialsService = oAuthCredentialsService;
  }

  public void getClientConfig(final ClientConfigHandler clientConfigHandler) {
    // Credentials are read again on every call, so a re-registration between calls is picked up by
    // the next request.
    OAuthClientCredentials oAuthClientCredentials = oAuthCredentialsService.getClientCredentialsOptionallyEncrypted();
    String basicAuthHeaderValue = new AuthenticationHeaderBuilder().withUsername(oAuthClientCredentials.getClientId())
            .withPassword(oAuthClientCredentials.getClientSecret()).build();
    // The client id is sent twice: inside the Basic header and as a separate argument.
    clientConfigClient.getClientConfig(basicAuthHeaderValue, oAuthClientCredentials.getClientId(), new Callback<ClientConfigResponse>() {
      @Override
      public void success(ClientConfigResponse clientConfigResponse, Response response) {
        pinPolicy = clientConfigResponse.getPinPolicy();
        allowedFunctions = clientConfigResponse.getAllowedFunctions();
        clientConfigHandler.clientConfigSuccess();
      }

      @Override
      public void failure(RetrofitError error) {
        clientConfigHandler.clientConfigError();
      }
    });
  }

  public PinPolicy getPinPolicy() {
    return pinPolicy;
  }

  public boolean isFunctionAllowed(String functionId) {
    // Returns false before any successful fetch, when the server sent an empty list, or when the
    // id is not in the list.
    return allowedFunctions != null && !allowedFunctions.isEmpty() && allowedFunctions.contains(functionId);
  }
}
