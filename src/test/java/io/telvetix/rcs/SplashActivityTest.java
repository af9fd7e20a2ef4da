/*
 * Checks under Robolectric that a first start with no accounts leaves a push channel id set and
 * opens the server choice screen. It grants phone state, builds SplashActivity, lets posted work
 * run, then checks the channel id and the next started activity.
 */
package io.telvetix.rcs;

import android.Manifest;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void firstStartRegistersForPushAndOpensServerChoice() {
        TelvetixApplication app = TelvetixApplication.INSTANCE;
        // The first-start path depends on the app holding no accounts.
        assertTrue(app.accounts.isEmpty());
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Runs tasks queued on the main looper during start-up, so their results exist before the
        // assertions.
        ShadowLooper.idleMainLooper();

        assertNotNull(TelvetixMode.baiduChannelId);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(SelectServerActivity.class.getName(), next.getComponent().getClassName());
    }
}
