/*
 * Contract for asking for a profile's current PIN, with the result passed to the given handler.
 */
package com.mirovel.mobile.sdk.android.library.utils.dialogs;

import com.mirovel.mobile.sdk.android.library.handlers.MirovelPinProvidedHandler;
import com.mirovel.mobile.sdk.android.library.model.entity.UserProfile;

public interface MirovelCurrentPinDialog {

    void getCurrentPin(final UserProfile profile, MirovelPinProvidedHandler handler);
}
