package io.telvetix.rcs;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.android.pushservice.PushMessageReceiver;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import io.telvetix.rcs.misc.LibraryItem;
import io.telvetix.rcs.views.BadgeView;
import io.telvetix.rcs.views.BadgedTabView;
import io.telvetix.server.TelvetixServer;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Steps shared by the notification, queue and background job tests: what the server, the push
 * service or the system hand the app, and what the user sees on the main page.
 */
final class JobSteps {

    private JobSteps() {
    }

    static TelvetixApplication app() {
        return TelvetixApplication.INSTANCE;
    }

    /** A one-field form. */
    static JsonObject form(String title) {
        JsonObject field = new JsonObject();
        field.addProperty("type", "text");
        field.addProperty("id", "note");
        field.addProperty("label", "Read this");
        JsonArray fields = new JsonArray();
        fields.add(field);
        JsonObject form = new JsonObject();
        form.addProperty("title", title);
        form.add("fields", fields);
        return form;
    }

    /** Stores an ArsPayloadMessage with that form for the user in ns1, as the server's sender does. */
    static JsonObject addPayloadMessage(TelvetixServer server, String username, String title) {
        JsonArray users = new JsonArray();
        users.add(username);
        JsonObject row = new JsonObject();
        row.add("users", users);
        row.add("payload", form(title));
        return server.addRecord("ns1", "ArsPayloadMessage", row);
    }

    /** Runs the UpdateIntentService starts the app has asked for, as the system would. */
    static void runUpdateService() {
        int runs = 0;
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            if (UpdateIntentService.class.getName().equals(intent.getComponent().getClassName())) {
                Robolectric.buildService(UpdateIntentService.class, intent).create().get().onHandleIntent(intent);
                runs++;
            }
        }
        assertTrue("no UpdateIntentService start", runs > 0);
    }

    /** The push service delivers a pass-through message carrying the payload. */
    static void pushMessage(JsonObject payload) {
        JsonObject message = new JsonObject();
        message.add("custom_content", payload);
        Intent intent = new Intent(PushMessageReceiver.ACTION_MESSAGE);
        intent.setPackage(app().getPackageName());
        intent.putExtra(PushMessageReceiver.EXTRA_MESSAGE, message.toString());
        app().sendBroadcast(intent);
        idle();
    }

    /** The device loses its network. */
    static void networkDown() {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    /** Wi-Fi comes back and the system announces it. */
    static void networkBack() {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
    }

    /** What a form's submit hands the upload queue (MultiFormActivity.submit). */
    static LibraryItem submitted(LibraryItem item, int value) {
        LibraryItem copy = item.clone();
        copy.responsePayload = new JsonObject();
        copy.responsePayload.addProperty("submitValue", value);
        copy.responsePayload.addProperty("username", app().getUsername());
        return copy;
    }

    /** Runs the main looper a little, as time passes on a device. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(300, TimeUnit.MILLISECONDS);
    }

    static void waitFor(Callable<Boolean> condition) {
        TestSupport.waitFor(condition);
    }

    /**
     * Starts the app from the launcher intent as the user would, through the stored session's
     * verification, and returns the main page it opens.
     */
    static MainPageActivity startToMainPage(Intent launch) {
        TestSupport.grantStartupPermissions();
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        final Intent[] next = new Intent[1];
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                next[0] = shadowOf(splash).getNextStartedActivity();
                return next[0] != null;
            }
        });
        if (!MainPageActivity.class.getName().equals(next[0].getComponent().getClassName())) {
            fail("start went to " + next[0].getComponent());
        }
        MainPageActivity main = Robolectric.buildActivity(MainPageActivity.class, next[0]).setup().get();
        idle();
        return main;
    }

    /** Shows the tab and returns its list. */
    static ListView tabList(MainPageActivity main, int position, Class<? extends Fragment> tab) {
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        pager.setCurrentItem(position, false);
        idle();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (tab.isInstance(f) && f.getView() != null) {
                return (ListView) f.getView().findViewById(R.id.listView);
            }
        }
        throw new AssertionError("no " + tab.getSimpleName());
    }

    /** The title shown in a row of a list (all the app's item lists use list_title). */
    static String rowTitle(ListView list, int row) {
        return rowText(list, row, R.id.list_title);
    }

    static String rowText(ListView list, int row, int viewId) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return ((TextView) list.getChildAt(row).findViewById(viewId)).getText().toString();
    }

    /** The user taps a row of the list. */
    static void tapRow(ListView list, int row) {
        rowTitle(list, row);
        list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
        idle();
    }

    /** The number on a tab's badge, 0 when the badge is hidden. */
    static int badge(BadgedTabView tab) {
        BadgeView badge = (BadgeView) tab.findViewById(R.id.badge);
        return badge.getVisibility() == View.VISIBLE ? badge.getNumber() : 0;
    }
}
