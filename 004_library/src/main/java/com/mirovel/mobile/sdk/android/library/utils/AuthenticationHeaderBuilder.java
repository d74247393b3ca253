/*
 * Builds HTTP Authorization header values. build() Base64-encodes "username:password" behind the
 * Basic prefix, and buildForResource() puts the access token behind the Bearer prefix. Callers set
 * the fields through the chained with-methods first, and one instance can produce both forms.
 */
package com.mirovel.mobile.sdk.android.library.utils;

import android.util.Base64;

public class AuthenticationHeaderBuilder {

    public static final String HEADER_VALUE_PREFIX = "Basic ";
    public static final String HEADER_BEARER_VALUE_PREFIX = "Bearer ";
    public static final String HEADER_DELIMITER = ":";
    private String username;
    private String password;
    private String accessToken;

    public AuthenticationHeaderBuilder withUsername(String username) {
        this.username = username;
        return this;
    }

    public AuthenticationHeaderBuilder withPassword(String password) {
        this.password = password;
        return this;
    }

    public AuthenticationHeaderBuilder withAccessToken(String accessToken) {
        this.accessToken = accessToken;
        return this;
    }

    public String build() {
        String source = username + HEADER_DELIMITER + password;

        // The flags choose the URL-safe alphabet with no line breaks, so the result stays on one
        // header line; for example "a:b" encodes to "YTpi".
        return HEADER_VALUE_PREFIX + Base64.encodeToString(source.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
    }

    public String buildForResource() {

        return HEADER_BEARER_VALUE_PREFIX + accessToken;
    }
}
