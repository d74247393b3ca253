package com.mirovel.mobile.sdk.android.library.internal;

/**
 * Empty marker type: the security module argument of MirovelClientComponentImpl's factories.
 */
public final class SecurityModule {}
