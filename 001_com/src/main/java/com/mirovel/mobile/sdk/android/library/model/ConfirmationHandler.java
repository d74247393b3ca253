/*
 * Turns the plain confirmation dialog's result into an answer. Confirming sends true and canceling
 * sends false through the handler's sendAnswer, using the transaction id and token kept from the
 * decrypted request. No PIN is read and no attempt is counted.
 */
package com.mirovel.mobile.sdk.android.library.model;

import com.mirovel.mobile.sdk.android.library.model.entity.TransactionResponse;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.ConfirmationDialog;

final class ConfirmationHandler implements ConfirmationDialog.ConfirmationDialogHandler {

  final TransactionResponse authenticationRequest;
  final AuthenticationRequestHandler handler;

  ConfirmationHandler(final AuthenticationRequestHandler handler, final TransactionResponse authenticationRequest) {
    this.handler = handler;
    this.authenticationRequest = authenticationRequest;
  }

  @Override
  public final void confirmed() {
    handler.sendAnswer(authenticationRequest.getTransactionId(), authenticationRequest.getToken(), true);
  }

  @Override
  public final void canceled() {
    handler.sendAnswer(authenticationRequest.getTransactionId(), authenticationRequest.getToken(), false);
  }
}
