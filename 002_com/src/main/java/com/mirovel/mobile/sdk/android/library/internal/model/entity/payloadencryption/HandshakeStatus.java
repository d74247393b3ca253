/*
 * Outcome of a handshake step, kept transiently on handshake payloads.
 */
package com.mirovel.mobile.sdk.android.library.internal.model.entity.payloadencryption;

public enum HandshakeStatus {
  SUCCESS,
  SESSION_ID_CONFLICT,
  SESSION_ID_INVALID,
  FAILURE
}
