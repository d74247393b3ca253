package com.mirovel.mobile.sdk.android.library.internal;

/**
 * Empty marker type: the per-profile storage module argument of MirovelClientComponentImpl's factories.
 */
public final class ProfileStorageModule {}
