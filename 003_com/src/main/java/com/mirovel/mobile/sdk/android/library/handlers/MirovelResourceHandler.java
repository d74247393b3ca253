package com.mirovel.mobile.sdk.android.library.handlers;

/**
 * T is the response type handed to resourceSuccess. All error callbacks come from
 * MirovelErrorResourceHandler.
 */
public interface MirovelResourceHandler<T> extends MirovelErrorResourceHandler {

    void resourceSuccess(T responseRef);
}
