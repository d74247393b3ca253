package com.mirovel.mobile.sdk.android.library.internal;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

/**
 * Gson serializes these fields under the names "uri", "method" and "nonce", next to the headers
 * and body held by RequestData.
 */
public final class RequestMessageBody extends RequestData {

    @SerializedName("uri")
    private String uri;

    @SerializedName("method")
    private String method;

    @SerializedName("nonce")
    private String nonce;

    /**
     * The no-argument constructor is kept for Gson.
     */
    public RequestMessageBody() {
        super();
    }

    /**
     * Passing headers and body to RequestData first keeps all five serialized fields set on this
     * path. The Gson path fills them from JSON instead.
     */
    public RequestMessageBody(final String uri, final String method, final HashMap headers, final String body, final String nonce) {
        super(headers, body);
        this.uri = uri;
        this.method = method;
        this.nonce = nonce;
    }
}
