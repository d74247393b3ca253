/*
 * Callbacks reporting the success or failure of client registration.
 */
package com.mirovel.mobile.sdk.android.library.handlers;

public interface ClientRegistrationHandler {

    void registrationSuccess();

    void registrationError();
}
