/*
 * Assembles an OAuth authorization request URI from fluent setters. build() appends the fixed
 * /oauth/authorize path to the base URL and adds response_type, client_id, redirect_uri, an
 * optional scope and state as query parameters, then parses the text into a Uri. Values are
 * appended exactly as given, and build() does no encoding of its own.
 */
package com.mirovel.mobile.sdk.android.library.internal.utils;

import android.net.Uri;

public class AuthorizationRequestUriBuilder {
    private static final String PATH = "/oauth/authorize";
    private static final String RESPONSE_TYPE_CODE = "code";

    private String baseUrl;
    private String clientId;
    private String redirectUri;
    private String scope;
    private String state;
    private String responseType;

    /**
     * Needs to be called before build(), otherwise responseType is null and the query reads
     * response_type=null.
     */
    public AuthorizationRequestUriBuilder withResponseTypeCode() {
        responseType = RESPONSE_TYPE_CODE;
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
        // baseUrl must be non-null, because the StringBuilder constructor throws on null. A
        // trailing slash on it would leave two slashes before the path.
        StringBuilder stringBuilder = new StringBuilder(baseUrl);

        //path
        stringBuilder.append(PATH);
        stringBuilder.append("?");

        //response type
        stringBuilder.append("response_type");
        stringBuilder.append("=");
        stringBuilder.append(responseType);

        //client id
        stringBuilder.append("&");
        stringBuilder.append("client_id");
        stringBuilder.append("=");
        stringBuilder.append(clientId);

        //redirect uri
        stringBuilder.append("&");
        stringBuilder.append("redirect_uri");
        stringBuilder.append("=");
        stringBuilder.append(redirectUri);

        //optional scope
        if (scope != null && !scope.isEmpty()) {
            addScope(stringBuilder);
        }

        //state
        stringBuilder.append("&");
        stringBuilder.append("state");
        stringBuilder.append("=");
        stringBuilder.append(state);
        // Example: base B, client id abc, redirect r, state s1 and no scope give
        // B/oauth/authorize?response_type=code&client_id=abc&redirect_uri=r&state=s1.
        return Uri.parse(stringBuilder.toString());
    }

    /**
     * Called only for a non-empty scope, and it writes its own & separator.
     */
    private void addScope(StringBuilder stringBuilder) {
        stringBuilder.append("&");
        stringBuilder.append("scope");
        stringBuilder.append("=");
        stringBuilder.append(scope);
    }
}
