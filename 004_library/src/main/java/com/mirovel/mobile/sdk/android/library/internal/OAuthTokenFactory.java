package com.mirovel.mobile.sdk.android.library.internal;

import com.mirovel.mobile.sdk.android.library.model.entity.OpenIdMetadata;
import com.nimbusds.jose.jwk.JWKSet;

public final class OAuthTokenFactory {

  public static OpenIdMetadata create(final OpenIdConfig token) {
    return new OpenIdMetadata(token.ˊ(), token.ˎ(), token.ˏ(), token.ˋ(),
        token.ᐝ(), null);
  }

  public static OpenIdMetadata withJwkSet(final OpenIdMetadata accessToken, final JWKSet jwkSet) {
    return new OpenIdMetadata(accessToken.ˊ(), accessToken.ˎ(), accessToken.ˏ(),
        accessToken.ˋ(), accessToken.ᐝ(), jwkSet);
  }
}
