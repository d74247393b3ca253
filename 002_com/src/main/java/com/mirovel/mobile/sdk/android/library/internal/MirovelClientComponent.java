package com.mirovel.mobile.sdk.android.library.internal;

import com.mirovel.mobile.sdk.android.library.MirovelClient;
import com.mirovel.mobile.sdk.android.library.internal.module.ControllerModule;
import com.mirovel.mobile.sdk.android.library.internal.module.ModelModule;
import com.mirovel.mobile.sdk.android.library.internal.module.SecurityModule;
import com.mirovel.mobile.sdk.android.library.internal.module.ServiceModule;

import dagger.Component;

import javax.inject.Singleton;

/**
 * Singleton scope on the component is what lets the ScopedProvider-wrapped bindings live once per
 * component instance.
 */
@Singleton
@Component(modules = {
        ControllerModule.class,
        ServiceModule.class,
        ModelModule.class,
        SecurityModule.class,
})
public interface MirovelClientComponent {

  // The only entry point. It fills the injected fields of an existing MirovelClient instead of
  // returning objects.
  void inject(MirovelClient mirovelClient);

}
