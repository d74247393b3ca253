/*
 * Reports a PIN change: success, a wrong current PIN, a general error, or an exception.
 */
package com.mirovel.mobile.sdk.android.library.handlers;

public interface MirovelChangePinHandler {

    void pinChanged();

    void invalidCurrentPin();

    void pinChangeError();

    void pinChangeException(Exception exceptionRef);
}
