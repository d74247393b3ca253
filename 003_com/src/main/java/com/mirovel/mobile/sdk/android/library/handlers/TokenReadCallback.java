/*
 * Signals a completed token read, or passes on the exception that ended it.
 */
package com.mirovel.mobile.sdk.android.library.handlers;

public interface TokenReadCallback {
	void readSuccess();

	void readException(Exception e);
}
