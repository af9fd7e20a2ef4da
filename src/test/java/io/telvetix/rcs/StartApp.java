package io.telvetix.rcs;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import io.telvetix.server.TelvetixServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app (README: "Start the app"): the Telvetix server stand-in on a loopback port, then
 * SplashActivity under Robolectric, printing each screen that it reaches. First run: no account, so
 * the server choice; then with the seed user alice signed in, the verified start to the main page.
 * Its name keeps it out of the test suite; run it with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        TelvetixServer server = TelvetixServer.start();
        try {
            System.out.println("Telvetix server stand-in at " + server.getUrl());
            TestSupport.signIn(server, "alice");
            TelvetixApplication app = TelvetixApplication.INSTANCE;
            TestSupport.grantStartupPermissions();
            app.currentAccount = null;
            System.out.println("-- first start, no current account");
            follow(SplashActivity.class, new Intent());
            TestSupport.signIn(server, "alice");
            System.out.println("-- start with alice signed in on " + server.getUrl());
            follow(SplashActivity.class, new Intent());
        } finally {
            server.stop();
        }
    }

    /** Starts the screen and each screen that it starts in turn, printing their names. */
    private static void follow(Class<? extends Activity> screen, Intent intent) throws Exception {
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        System.out.println("Screen: " + screen.getSimpleName() + " \"" + activity.getTitle() + "\"");
        Intent next = null;
        long end = System.currentTimeMillis() + 5000;
        while (next == null && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
            next = shadowOf(activity).getNextStartedActivity();
        }
        if (next == null) {
            System.out.println("   (waits for the user)");
        } else if (next.getComponent() != null) {
            follow(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
        }
    }
}
