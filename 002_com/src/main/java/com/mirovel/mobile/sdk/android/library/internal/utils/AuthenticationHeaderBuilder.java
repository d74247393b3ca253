/*
 * Builds HTTP Authorization header values from the stored fields: build() joins the username and
 * password with a colon and Base64-encodes them after the "Basic " prefix, while
 * buildForResource() puts "Bearer " before the access token.
 */
package com.mirovel.mobile.sdk.android.library.internal.utils;

import android.util.Base64;

public class AuthenticationHeaderBuilder {
    public final static String HEADER_VALUE_PREFIX = "Basic ";
    public final static String HEADER_BEARER_VALUE_PREFIX = "Bearer ";
    public final static String HEADER_DELIMITER = ":";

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
        // A field that was never set is concatenated as the text "null".
        String source = username + HEADER_DELIMITER + password;
        // URL_SAFE writes - and _ in place of + and /, and NO_WRAP keeps the result on one line
        // with no trailing newline.
        return HEADER_VALUE_PREFIX + Base64.encodeToString(source.getBytes(), (Base64.URL_SAFE | Base64.NO_WRAP));
    }

    public String buildForResource() {
        return HEADER_BEARER_VALUE_PREFIX + accessToken;
    }
}
