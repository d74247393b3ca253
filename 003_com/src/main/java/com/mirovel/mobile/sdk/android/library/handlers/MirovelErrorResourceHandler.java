/*
 * Error callbacks for resource calls, plus a retry flag that ResourceTokenRequestHandler sets and
 * reads to handle repeated not-authenticated errors.
 */
package com.mirovel.mobile.sdk.android.library.handlers;

public interface MirovelErrorResourceHandler {

    void resourceCallError();

    void resourceCallBadRequest();

    void resourceCallErrorAuthenticationFailed();

    void getScopeError();

    void setRetry(boolean retryRef);

    boolean isRetry();

    void getUnauthorizedClient();

    void getInvalidGrantType();
}
