/*
 * Lets a disconnect callback receive deregistration results: success goes to disconnectSuccess and
 * a request error to disconnectError on the wrapped MirovelDisconnectHandler.
 */
package com.mirovel.mobile.sdk.android.library.internal;

import com.mirovel.mobile.sdk.android.library.handlers.MirovelDeregisterUserProfileHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelDisconnectHandler;

public final class DisconnectHandlerAdapter implements MirovelDeregisterUserProfileHandler {

    /**
     * Set once and not null-checked, so a null handler fails on the first event.
     */
    private MirovelDisconnectHandler disconnectHandler;

    public DisconnectHandlerAdapter(final MirovelDisconnectHandler disconnectHandler) {
        this.disconnectHandler = disconnectHandler;
    }

    @Override
    public void onSuccess() {
        disconnectHandler.disconnectSuccess();
    }

    @Override
    public void onRequestError() {
        disconnectHandler.disconnectError();
    }


}
