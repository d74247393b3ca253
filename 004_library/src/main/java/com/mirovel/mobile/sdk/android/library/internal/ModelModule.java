package com.mirovel.mobile.sdk.android.library.internal;

/**
 * Empty marker type: the model module argument of MirovelClientComponentImpl's factories.
 */
public final class ModelModule {}
