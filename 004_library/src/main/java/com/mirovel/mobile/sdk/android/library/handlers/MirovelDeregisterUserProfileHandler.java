package com.mirovel.mobile.sdk.android.library.handlers;

/**
 * User profile deregister state callback interface.
 */
public interface MirovelDeregisterUserProfileHandler {

    /**
     * Callback method called after the user profile was deregistered successfully.
     */
    void onSuccess();

    /**
     * Callback method called when there was an error while deregistering user.
     */
    void onRequestError();
}
