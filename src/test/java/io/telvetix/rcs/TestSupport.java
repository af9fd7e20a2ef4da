package io.telvetix.rcs;

import android.Manifest;
import android.os.SystemClock;
import android.support.v4.content.FileProvider;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.gson.JsonObject;

import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import io.telvetix.client.Telvetix;
import io.telvetix.client.TelvetixResponse;
import io.telvetix.rcs.misc.Account;
import io.telvetix.server.TelvetixServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the job tests share: a signed-in account on the server stand-in, and waiting for work that
 * the app hands to background threads.
 */
public final class TestSupport {

    private TestSupport() {
    }

    /**
     * Signs the user (password = username in the seed) in on the server and stores the account as
     * the app's current one, as a finished sign-in leaves it.
     */
    public static Account signIn(TelvetixServer server, String username) {
        TelvetixResponse r = new Telvetix(server.getUrl()).authenticate(username, username);
        assertEquals(200, r.getStatusCode());
        JsonObject body = (JsonObject) r.getBody();
        TelvetixApplication app = TelvetixApplication.INSTANCE;
        String namespace = TelvetixApplication.getString(body, "namespace", null);
        Account account = app.updateAccountInfo(server.records(null, "system.nodes").get(0).get("uuid").getAsString(), username,
                username, null, namespace, namespace, null, server.getUrl(),
                TelvetixApplication.getString(body, "accessToken", null), BasicLoginActivity.AT_INTERNAL,
                TelvetixApplication.getLong(body, "expiresAt", 0));
        app.switchToAccount(account);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        return account;
    }

    /** The user allows what SplashActivity asks for at start: phone state, location and storage. */
    public static void grantStartupPermissions() {
        shadowOf(TelvetixApplication.INSTANCE).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /**
     * Support FileProvider keeps its roots in a static cache, which would still hold an earlier
     * test's files dir: tests that share camera files empty it first.
     */
    public static void clearFileProviderRoots() {
        try {
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Swipes the list row to the left and taps the first item of the menu that it reveals. */
    public static void swipeLeftAndTapMenuItem(ListView list, int position) {
        ViewGroup row = (ViewGroup) list.getChildAt(position);
        float y = row.getTop() + row.getHeight() / 2f;
        float x = list.getWidth() - 10f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x - 100, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x - 400, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, x - 400, y, 0));
        ViewGroup menu = (ViewGroup) row.getChildAt(1);
        assertNotEquals(0f, menu.getTranslationX());
        menu.getChildAt(0).performClick();
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
    }

    /** Runs the main looper until the condition holds, while background tasks go on. */
    public static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    fail("condition not met in 10 s");
                }
                ShadowLooper.idleMainLooper();
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
