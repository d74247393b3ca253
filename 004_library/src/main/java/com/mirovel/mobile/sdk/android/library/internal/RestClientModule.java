package com.mirovel.mobile.sdk.android.library.internal;

/**
 * Empty marker type: the REST client module argument of MirovelClientComponentImpl's factories.
 */
public final class RestClientModule {}
