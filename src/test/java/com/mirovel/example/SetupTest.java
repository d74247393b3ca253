package com.mirovel.example;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.mirovel.mobile.sdk.android.library.MirovelClient;
import com.mirovel.mobile.sdk.android.library.exception.MirovelConfigNotFoundException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowConscryptPlatform.class)
public class SetupTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Runs before each test, ahead of any setupInstance call.
        ExampleHost.installProviders();
    }

    @Test
    public void setupInstanceBuildsTheComponent() {
        // This test sends no request, so these endpoints are never contacted.
        final ExampleConfig config = new ExampleConfig("https://localhost:1", "https://localhost:2");
        final MirovelClient client = MirovelClient.setupInstance(context, config);

        // setupInstance also sets the shared instance that getInstance returns.
        assertSame(client, MirovelClient.getInstance());
        assertSame(config, client.getConfigModel());
        assertNotNull(client.getRetrofitClient());
        assertNotNull(client.getResourceRetrofitClient());
        assertTrue(client.getUserProfiles().isEmpty());
    }

    @Test
    public void setupInstanceWithoutTheAppsConfigClassThrows() {
        try {
            // The one-argument form looks up the app's config class by name; this test app has
            // none, so the lookup fails.
            MirovelClient.setupInstance(context);
            fail();
        } catch (MirovelConfigNotFoundException expected) {
            assertTrue(expected.getCause() instanceof ClassNotFoundException);
        }
    }
}
