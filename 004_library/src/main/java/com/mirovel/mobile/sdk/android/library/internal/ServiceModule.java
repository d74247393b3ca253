package com.mirovel.mobile.sdk.android.library.internal;

/**
 * Empty marker type: the service module argument of MirovelClientComponentImpl's factories.
 */
public final class ServiceModule {}
