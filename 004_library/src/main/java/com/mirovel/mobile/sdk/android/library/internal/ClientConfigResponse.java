/*
 * Gson model of a response that wraps a client id, its ClientConfig and a list of profile names;
 * any JSON key that is absent leaves the matching field null.
 */
package com.mirovel.mobile.sdk.android.library.internal;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public final class ClientConfigResponse {
    @SerializedName("client_id")
    private String clientId;
    @SerializedName("config")
    private ClientConfig config;
    @SerializedName("profiles")
    private List<String> profiles;


    public final ClientConfig getConfig() {
        return config;
    }

    public final List<String> getProfiles() {
        return profiles;
    }
}
