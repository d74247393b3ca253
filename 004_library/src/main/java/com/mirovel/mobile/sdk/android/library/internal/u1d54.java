package com.mirovel.mobile.sdk.android.library.internal;

import javax.inject.Singleton;
import com.mirovel.mobile.sdk.android.library.MirovelClient;

@Singleton
public interface u1d54 {
    /**
     * Implemented by u1d4e, which passes the client to its injector.
     */
    void ˊ(MirovelClient mirovelClient);
}
