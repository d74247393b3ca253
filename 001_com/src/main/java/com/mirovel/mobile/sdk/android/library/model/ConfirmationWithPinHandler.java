/*
 * Receives the PIN dialog's outcome. An entered PIN goes to the token manager to read the stored
 * refresh token, and PinReadHandler continues from there; canceling declines the transaction with
 * a false answer.
 */
package com.mirovel.mobile.sdk.android.library.model;

import com.mirovel.mobile.sdk.android.library.handlers.PinConfirmationHandler;
import com.mirovel.mobile.sdk.android.library.model.entity.TransactionResponse;

final class ConfirmationWithPinHandler implements PinConfirmationHandler {

  final TransactionResponse authenticationRequest;
  final AuthenticationRequestHandler handler;

  ConfirmationWithPinHandler(final AuthenticationRequestHandler handler, final TransactionResponse authenticationRequest) {
    this.handler = handler;
    this.authenticationRequest = authenticationRequest;
  }

  @Override
  public final void confirmed(final char[] pin) {
    // The PIN array is passed on as is; this class neither keeps nor clears it.
    handler.authTokenManager.readRefreshToken(pin, new PinReadHandler(handler, authenticationRequest));
  }

  @Override
  public final void canceled() {
    handler.sendAnswer(authenticationRequest.getTransactionId(), authenticationRequest.getToken(), false);
  }
}
