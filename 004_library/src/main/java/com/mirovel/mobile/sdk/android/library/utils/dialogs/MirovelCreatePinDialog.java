/*
 * A PIN validation dialog that can also run PIN creation for a profile and passes the result to
 * the given handler.
 */
package com.mirovel.mobile.sdk.android.library.utils.dialogs;

import com.mirovel.mobile.sdk.android.library.handlers.MirovelPinProvidedHandler;
import com.mirovel.mobile.sdk.android.library.model.entity.UserProfile;

public interface MirovelCreatePinDialog extends MirovelPinValidationDialog {

    void createPin(final UserProfile profile, MirovelPinProvidedHandler handler);
}
