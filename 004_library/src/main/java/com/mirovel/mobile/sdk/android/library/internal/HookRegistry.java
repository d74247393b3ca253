package com.mirovel.mobile.sdk.android.library.internal;

import java.util.ArrayList;
import java.util.List;

/**
 * The methods found hooked (made native by a hooking framework) while EnvironmentCheck called
 * them.
 */
final class HookRegistry {
    /**
     * A plain ArrayList with no synchronization, so concurrent appends need outside locking.
     */
    final List<String> entries = new ArrayList<>();
}
