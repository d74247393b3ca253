/*
 * Builds every SDK manager once from a config and a Context and hands them out through static
 * getters. The constructor creates them in dependency order: the ID token verifier first, then
 * registration, tokens, config fetching, authorization, enrollment and the authentication request
 * handler, each taking managers made before it. initialize must run before any getter, because the
 * getters read the instance directly.
 */
package com.mirovel.mobile.sdk.android.library.model;

import android.content.Context;

/**
 * This drives the modules and makes sure they get initialized with the correct params
 * <p/>
 * Expect this to be the core node for all SDK dependencies
 */
public final class SdkComponents {

  /**
   * Process-wide instance set by initialize and read by every getter.
   */
  private static SdkComponents instance;

  private final ClientRegistrationManager registrationManager;
  private final AuthTokenManager tokenManager;
  private final EnrollmentManager userManager;
  private final AuthorizationManager authRequestManager;
  private final ClientConfigFetcher clientManager;
  private final AuthenticationRequestHandler oauthService;
  private final SecretData sessionManager;
  private final JwsVerifier idTokenProcessor;

  /**
   * Each later manager receives ones created above it, so the order of these assignments carries
   * the dependencies.
   */
  private SdkComponents(final MirovelClientConfigModel configModel, final Context context) {
    idTokenProcessor = new JwsVerifier(configModel, context);
    registrationManager = new ClientRegistrationManager(idTokenProcessor, configModel, context);
    tokenManager = new AuthTokenManager(configModel, idTokenProcessor, context);
    clientManager = new ClientConfigFetcher(configModel, registrationManager);
    authRequestManager = new AuthorizationManager(tokenManager, registrationManager, configModel, clientManager);
    userManager = new EnrollmentManager(configModel, registrationManager, tokenManager, authRequestManager, context);
    oauthService = new AuthenticationRequestHandler(configModel, tokenManager, registrationManager, userManager);
    sessionManager = new SecretData();
  }

  // Initialize the singleton once with the given parameters
  public static void initialize(final MirovelClientConfigModel configModel, final Context context) {
    // Only the first call builds the instance; later calls keep it and ignore their arguments.
    if (null == instance) {
      instance = new SdkComponents(configModel, context);
    }
  }

  public static ClientRegistrationManager getRegistrationManager() {
    return instance.registrationManager;
  }

  public static AuthTokenManager getTokenManager() {
    return instance.tokenManager;
  }

  public static EnrollmentManager getUserManager() {
    return instance.userManager;
  }

  public static AuthenticationRequestHandler getOauthService() {
    return instance.oauthService;
  }

  public static AuthorizationManager getAuthRequestManager() {
    return instance.authRequestManager;
  }

  public static ClientConfigFetcher getClientManager() {
    return instance.clientManager;
  }

  public static JwsVerifier getIdTokenProcessor() {
    return instance.idTokenProcessor;
  }

  /**
   * Created empty in the constructor and wiped by AuthTokenManager.revokeAccessToken.
   */
  public static SecretData getSessionManager() {
    return instance.sessionManager;
  }
}
