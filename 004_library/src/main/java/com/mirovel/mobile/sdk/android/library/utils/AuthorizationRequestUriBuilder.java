/*
 * Assembles an authorization request URI by appending /oauth/authorize and its query parameters to
 * a base URL in a fixed order: response_type, client_id, redirect_uri, an optional scope, then
 * state. Callers set values with the chained with-methods and then call build(), which joins them
 * as given, without percent-encoding, and hands the text to Uri.parse.
 */
package com.mirovel.mobile.sdk.android.library.utils;

import android.net.Uri;

public class AuthorizationRequestUriBuilder {

    private static final String RESPONSE_TYPE_CODE = "code";
    private static final String PATH = "/oauth/authorize";

    private String responseType;
    private String clientId;
    private String redirectUri;
    private String scope;
    private String state;
    private String baseUrl;

    public AuthorizationRequestUriBuilder withResponseTypeCode() {
        this.responseType = RESPONSE_TYPE_CODE;
        return this;
    }

    public AuthorizationRequestUriBuilder withBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
        return this;
    }

    public AuthorizationRequestUriBuilder withClientId(String clientId) {
        this.clientId = clientId;
        return this;
    }

    public AuthorizationRequestUriBuilder withRedirectUri(String redirectUri) {
        this.redirectUri = redirectUri;
        return this;
    }

    public AuthorizationRequestUriBuilder withScope(String scope) {
        this.scope = scope;
        return this;
    }

    public AuthorizationRequestUriBuilder withState(String state) {
        this.state = state;
        return this;
    }

    public Uri build() {
        // PATH begins with a slash, so a baseUrl that ends in a slash gives a double slash before
        // oauth.
        StringBuilder stringBuilder = new StringBuilder(baseUrl);

        stringBuilder.append(PATH).append("?").append("response_type").append("=").append(responseType)
                .append("&").append("client_id").append("=").append(clientId)
                .append("&").append("redirect_uri").append("=").append(redirectUri);

        // Scope is skipped when it is null or empty, so no bare "scope=" appears. The other values
        // are appended even when unset, and an unset one appears as the text null.
        if (scope != null && !scope.isEmpty()) {
            addScope(stringBuilder);
        }
        stringBuilder.append("&").append("state").append("=").append(state);

        return Uri.parse(stringBuilder.toString());
    }

    private void addScope(StringBuilder stringBuilder) {
        stringBuilder.append("&").append("scope").append("=").append(scope);
    }
}
