package com.mirovel.mobile.sdk.android.library.internal;

import com.nimbusds.jose.jwk.JWKSet;

public final class OAuthTokenFactory {

  public static ufe7e create(final u14a1 token) {
    return new ufe7e(token.ˊ(), token.ˎ(), token.ˏ(), token.ˋ(),
        token.ᐝ(), null);
  }

  public static ufe7e withJwkSet(final ufe7e accessToken, final JWKSet jwkSet) {
    return new ufe7e(accessToken.ˊ(), accessToken.ˎ(), accessToken.ˏ(),
        accessToken.ˋ(), accessToken.ᐝ(), jwkSet);
  }
}
