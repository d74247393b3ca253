/*
 * Builds one shared set of client models from a configuration and an Android context, wires each
 * model to the ones it depends on, and hands them out through static getters. setInstance must run
 * before any getter. Until then the static instance is null and every getter throws
 * NullPointerException.
 */
package com.mirovel.mobile.sdk.android.library.model;

import android.content.Context;

public class MirovelClientModelProvider {

  private static MirovelClientModelProvider instance;
  private final DCRModel dcrModel;
  private final OAuthModel oAuthModel;
  private final EnrollmentModel enrollmentModel;
  private final AuthenticationModel authenticationModel;
  private final OAuthAuthorizationModel oAuthAuthorizationModel;
  private final ClientConfigModel clientConfigModel;
  private final OpenIdConnectModel openIdConnectModel;

  /**
   * Models are built in dependency order. The OpenID Connect model comes first because the DCR and
   * OAuth models take it. The authentication model comes last because it needs the enrollment
   * model, which in turn needs the DCR, OAuth and authorization models.
   */
  private MirovelClientModelProvider(final MirovelClientConfigModel configModel, final Context context) {
    this.openIdConnectModel = new OpenIdConnectModel(configModel, context);
    this.dcrModel = new DCRModel(openIdConnectModel, configModel, context);
    this.oAuthModel = new OAuthModel(configModel, openIdConnectModel, context);
    this.clientConfigModel = new ClientConfigModel(configModel, dcrModel);
    this.oAuthAuthorizationModel = new OAuthAuthorizationModel(oAuthModel, dcrModel, configModel, clientConfigModel);
    this.enrollmentModel = new EnrollmentModel(configModel, dcrModel, oAuthModel, oAuthAuthorizationModel, context);
    this.authenticationModel = new AuthenticationModel(configModel, oAuthModel, dcrModel, enrollmentModel);
  }

  /**
   * Only the first call builds the provider. Later calls leave the existing models in place, even
   * with a different configuration or context.
   */
  public static void setInstance(final MirovelClientConfigModel configModel, final Context context) {
    if (instance == null) {
      instance = new MirovelClientModelProvider(configModel, context);
    }
  }

  public static DCRModel getDCRModel() {
    return instance.dcrModel;
  }

  public static OAuthModel getOAuthModel() {
    return instance.oAuthModel;
  }

  public static EnrollmentModel getEnrollmentModel() {
    return instance.enrollmentModel;
  }

  public static AuthenticationModel getAuthenticationModel() {
    return instance.authenticationModel;
  }

  public static OAuthAuthorizationModel getOAuthorizationModel() {
    return instance.oAuthAuthorizationModel;
  }

  public static ClientConfigModel getClientConfigModel() {
    return instance.clientConfigModel;
  }

  public static OpenIdConnectModel getOpenIdConnectModel() {
    return instance.openIdConnectModel;
  }
}
