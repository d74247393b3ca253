/*
 * Continues a PIN change after setAuthorizationHandler fetched the client configuration. Success
 * and error both open the current-PIN dialog with a CurrentPinListener flagged as a PIN change, so
 * the flow goes on even when the fetch fails. The entered PIN then unlocks the refresh token and
 * leads to requestAccessToken.
 */
package com.mirovel.mobile.sdk.android.library.model;

import com.mirovel.mobile.sdk.android.library.handlers.MirovelAuthorizationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.ClientConfigCallback;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.DialogProvider;

final class ClientConfigRetryListener implements ClientConfigCallback {
    final MirovelAuthorizationHandler authorizationHandler;
    final AuthorizationManager authorizationManager;

    ClientConfigRetryListener(AuthorizationManager authorizationManager, MirovelAuthorizationHandler authorizationHandler) {
        this.authorizationManager = authorizationManager;
        this.authorizationHandler = authorizationHandler;
    }

    @Override
    public void clientConfigSuccess() {
        DialogProvider.getInstance().getMirovelCurrentPinDialog().getCurrentPin(new CurrentPinListener(this.authorizationManager, this.authorizationHandler, true));
    }

    @Override
    public void clientConfigError() {
        DialogProvider.getInstance().getMirovelCurrentPinDialog().getCurrentPin(new CurrentPinListener(this.authorizationManager, this.authorizationHandler, true));
    }
}
