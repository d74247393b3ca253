package com.mirovel.mobile.sdk.android.library.internal;

import javax.inject.Singleton;
import com.mirovel.mobile.sdk.android.library.MirovelClient;

/**
 * Single instances are shared only within one component instance.
 */
@Singleton
public interface ClientComponent {
    /**
     * Implemented by MirovelClientComponentImpl, which passes the client to its injector.
     */
    void ˊ(MirovelClient mirovelClient);
}
