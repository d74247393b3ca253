/*
 * Gson model pairing a header map with a body string; the no-arg constructor leaves both null, and
 * the getters return the stored map itself.
 */
package com.mirovel.mobile.sdk.android.library.internal;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

public class RequestData {
    @SerializedName("headers") private Map<String, String> headers;
    @SerializedName("body") private String body;

    public RequestData() {

    }

    public RequestData(HashMap<String, String> headers, String body) {
        this.headers = headers;
        this.body = body;
    }

    public final Map<String, String> getHeaders() {
        return headers;
    }

    public final String getBody() {
        return body;
    }
}
