/*
 * Robolectric tests that drive server-pushed forms from start to finish. Each test hands a form
 * payload to the app and taps it in the Notifications or Launch tab of a freshly built
 * MainPageActivity. It then fills the field fragments of the MultiFormActivity that opens and
 * submits the form. The result is read on the in-process TelvetixServer by polling its published
 * events for the form's response topic. The helpers form, field and option build the JSON
 * payloads, view finds a field's fragment by its id tag, and the click helpers idle the main
 * looper so that posted work has run before the next assertion.
 */
package io.telvetix.rcs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import io.telvetix.rcs.elements.GenericFragment;
import io.telvetix.rcs.misc.EnumeratedItem;
import io.telvetix.server.TelvetixServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs J15-J19 and J24: a server-sent form is opened from the Notifications or Launch tab, filled
 * in and submitted; the response is checked where it arrives, on the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class FormJobsTest {

    /**
     * Created in setUp and stopped in tearDown, so each test reads only the events of its own
     * server; the library test also stops it partway to make the form lookup fail.
     */
    private TelvetixServer server;
    /**
     * The application singleton whose lists (notifications, historyItems, libraryItems,
     * pendingRunnableItems) the tests read directly to check side effects of a submit.
     */
    private TelvetixApplication app;
    /** The form screen last opened from a tab. */
    private ActivityController<MultiFormActivity> formController;

    @Before
    public void setUp() throws Exception {
        // The server must be running before signIn, which is handed this server.
        server = TelvetixServer.start();
        // The signed-in user name is expected back in the username field of each response.
        TestSupport.signIn(server, "alice");
        // Taken from the static INSTANCE, so app state can be read with no activity open.
        app = TelvetixApplication.INSTANCE;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void j15_formFromNotificationIsPublishedToItsResponseTopicAndGoesToHistory() {
        // The state object is passed through untouched: the response check compares the whole
        // object, not single keys.
        JsonObject state = new JsonObject();
        state.addProperty("ticket", 42);
        // The footer button's value 7 is expected back as the response's submitValue.
        JsonObject payload = form("Site check", "checks/site",
                field("inputString", "site", "label", "Site name"),
                field("footerButton", "ok", "buttonLabel", "Send", "value", 7));
        payload.add("state", state);

        MultiFormActivity form = openFromNotifications(payload);
        assertEquals("Site check", form.getSupportActionBar().getTitle());
        typeInto(form, "site", "North yard");
        clickFooter(form, "Send");
        // A valid submit finishes the form activity; the published response is then awaited by
        // polling.
        assertTrue(form.isFinishing());

        JsonObject response = awaitResponse("checks/site");
        assertEquals(7, response.get("submitValue").getAsInt());
        assertEquals("North yard", values(response).get("site").getAsString());
        assertEquals("alice", response.get("username").getAsString());
        assertEquals(state, response.get("state"));
        assertTrue(response.has("lastActive"));
        // The history entry and the emptied pending queue show up only once the send has
        // completed, so they are polled rather than asserted at once.
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return app.historyItems.size() == 1 && app.pendingRunnableItems.isEmpty();
            }
        });
        assertEquals("Site check", app.historyItems.get(0).title);
        // The tapped notification has been removed once its form was submitted.
        assertTrue(app.notifications.isEmpty());
    }

    @Test
    public void j16_contentIsShownAndTheImageIsDownloadedAndOpensInTheViewer() throws Exception {
        HttpServer imageHost = serveImage();
        try {
            // The URL uses the port the host was actually given, because serveImage binds to port
            // 0.
            String url = "http://127.0.0.1:" + imageHost.getAddress().getPort() + "/site.png";
            MultiFormActivity form = openFromNotifications(form("Read", "read",
                    field("sectionLabel", "head", "label", "Before you start"),
                    field("text", "intro", "label", "Wear a helmet", "color", "#ff0000"),
                    field("image", "plan", "label", "Site plan", "url", url)));

            // Section labels and text fields put their label in R.id.text, while the image field
            // uses R.id.label.
            assertEquals("Before you start", text(form, "head", R.id.text));
            assertEquals("Wear a helmet", text(form, "intro", R.id.text));
            assertEquals("Site plan", text(form, "plan", R.id.label));
            final ImageView image = (ImageView) view(form, "plan").findViewById(R.id.image);
            // The download runs off the main thread, so the test waits until the ImageView holds a
            // BitmapDrawable.
            TestSupport.waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return image.getDrawable() instanceof BitmapDrawable;
                }
            });
            // Width 40 matches the 40x30 PNG that serveImage encodes, so the served bytes were
            // decoded.
            assertEquals(40, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());

            // The tap starts ImageViewerActivity and hands over the very Bitmap shown, through
            // app.selectedBitmap, which assertSame checks.
            image.performClick();
            Intent viewer = shadowOf(form).getNextStartedActivity();
            assertEquals(ImageViewerActivity.class.getName(), viewer.getComponent().getClassName());
            assertSame(((BitmapDrawable) image.getDrawable()).getBitmap(), app.selectedBitmap);
        } finally {
            // In finally, so a failed assertion still releases the port; stop(0) does not wait for
            // open exchanges.
            imageHost.stop(0);
        }
    }

    @Test
    public void j17_typedSlidAndTickedValuesReachTheServerWithTheirTypes() {
        MultiFormActivity form = openFromNotifications(form("Enter", "enter",
                field("inputString", "name"),
                field("inputInteger", "count", "minValue", 0, "maxValue", 50),
                field("inputReal", "weight", "units", "kg"),
                field("inputMultiline", "notes", "optional", true),
                field("inputInteger", "level", "flavor", "slider", "minValue", 10, "maxValue", 30),
                field("inputReal", "ratio", "flavor", "slider", "minValue", 0, "maxValue", 2, "default", 0.5),
                field("checkbox", "clear", "checkboxLabel", "Exits are clear"),
                field("footerButton", "ok", "buttonLabel", "Send", "value", 1)));

        // Values are typed as text, but count arrives as an int and weight as a double, so the
        // form converts each value by its field type.
        typeInto(form, "name", "Crane");
        typeInto(form, "count", "12");
        typeInto(form, "weight", "3.25");
        ((EditText) view(form, "notes").findViewById(R.id.mlTextInput)).setText("line one\nline two");
        // For level, minValue 10 and maxValue 30 give a 20-wide range; the expected 15 matches 10
        // plus 25 percent of 20.
        slideTo(form, "level", 25);
        // Clicking the holder view, not the CheckBox itself, is enough to tick the box.
        view(form, "clear").findViewById(R.id.checkBoxHolder).performClick();
        // ratio is never moved, so its default 0.5 is what gets sent.
        clickFooter(form, "Send");

        JsonObject values = values(awaitResponse("enter"));
        assertEquals("Crane", values.get("name").getAsString());
        assertEquals(12, values.get("count").getAsInt());
        assertEquals(3.25, values.get("weight").getAsDouble(), 0);
        assertEquals("line one\nline two", values.get("notes").getAsString());
        assertEquals(15, values.get("level").getAsLong());
        assertEquals(0.5, values.get("ratio").getAsDouble(), 0);
        assertTrue(values.get("clear").getAsBoolean());
    }

    @Test
    public void j18_chosenValuesAreSentAndAButtonClusterTapSubmits() {
        // sizes and answers are label/value objects, while colours are plain strings that serve as
        // both label and value, so colour arrives as "green".
        JsonArray sizes = new JsonArray();
        sizes.add(option("Small", 1));
        sizes.add(option("Large", 2));
        JsonArray colours = new JsonArray();
        colours.add("red");
        colours.add("green");
        JsonArray answers = new JsonArray();
        answers.add(option("Yes", 10));
        answers.add(option("No", 20));
        MultiFormActivity form = openFromNotifications(form("Choose", "choose",
                field("droplist", "size", "values", sizes),
                field("radioButtons", "colour", "values", colours),
                field("buttonCluster", "answer", "values", answers)));

        Spinner spinner = (Spinner) view(form, "size").findViewById(R.id.droplist);
        // Position 0 of the spinner is the select_value prompt, not an option.
        assertEquals(form.getString(R.string.select_value), ((EnumeratedItem) spinner.getSelectedItem()).label);
        // Because of that prompt, position 2 is "Large", whose value 2 is sent.
        spinner.setSelection(2);
        ViewGroup radios = (ViewGroup) view(form, "colour").findViewById(R.id.rgroup);
        radios.getChildAt(1).performClick();
        ViewGroup cluster = (ViewGroup) view(form, "answer").findViewById(R.id.flow);
        assertEquals("No", ((Button) cluster.getChildAt(1)).getText().toString());
        // A cluster tap submits with no footer button: submitValue and the answer field both carry
        // the tapped option's value, 20.
        cluster.getChildAt(1).performClick();
        assertTrue(form.isFinishing());

        JsonObject response = awaitResponse("choose");
        assertEquals(20, response.get("submitValue").getAsInt());
        JsonObject values = values(response);
        assertEquals(2, values.get("size").getAsInt());
        assertEquals("green", values.get("colour").getAsString());
        assertEquals(20, values.get("answer").getAsInt());
    }

    @Test
    public void buttonClustersInAPaddedFlowKeepEveryButtonInsideThePadding() {
        JsonArray answers = new JsonArray();
        // Five short labels, so several buttons have to share rows of the flow.
        for (int i = 1; i <= 5; i++) {
            answers.add(option("Gate " + i, i));
        }
        // Twenty copies of a 29-character sentence, 580 characters, give one button far wider than
        // any row.
        StringBuilder wide = new StringBuilder();
        for (int i = 0; i < 20; i++) {
            wide.append("All clear on the north side. ");
        }
        JsonArray remarks = new JsonArray();
        remarks.add(option(wide.toString(), 9));
        MultiFormActivity form = openFromNotifications(form("Gates", "gates",
                field("buttonCluster", "gate", "values", answers),
                field("buttonCluster", "remark", "values", remarks)));
        ViewGroup gates = (ViewGroup) view(form, "gate").findViewById(R.id.flow);
        ViewGroup remark = (ViewGroup) view(form, "remark").findViewById(R.id.flow);
        // Padding is changed after the first layout; idling the looper for 100 ms lets the new
        // layout pass run before positions are read.
        gates.setPadding(70, 5, 70, 5);
        remark.setPadding(20, 0, 0, 0);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);

        assertInsideThePadding(gates);
        assertInsideThePadding(remark);
        // Child 4 is "Gate 5", so submitValue must be 5.
        gates.getChildAt(4).performClick();
        assertEquals(5, awaitResponse("gates").get("submitValue").getAsInt());
    }

    @Test
    public void j19_pickedDateAndDateTimeAreSentInTheirFormats() {
        MultiFormActivity form = openFromNotifications(form("When", "when",
                field("date", "day"),
                field("datetime", "start"),
                field("footerButton", "ok", "buttonLabel", "Send", "value", 1)));

        AlertDialog dialog = openPicker(form, "day");
        ((DatePicker) dialog.findViewById(R.id.datePicker)).updateDate(2024, 2, 5);
        // DatePicker months count from zero, so month 2 appears as 03 in the text sent for day.
        pressOk(dialog);
        // The datetime field opens the same dialog, with a TimePicker added; month 11 here is
        // December.
        dialog = openPicker(form, "start");
        ((DatePicker) dialog.findViewById(R.id.datePicker)).updateDate(2024, 11, 31);
        TimePicker time = (TimePicker) dialog.findViewById(R.id.timePicker);
        // setHour takes the 24-hour value, so 14 is sent as 14, not 2.
        time.setHour(14);
        time.setMinute(30);
        pressOk(dialog);
        clickFooter(form, "Send");

        JsonObject values = values(awaitResponse("when"));
        assertEquals("2024-03-05", values.get("day").getAsString());
        // The datetime is sent with seconds and a zone suffix; the suffix depends on the zone, so
        // the pattern accepts any offset or Z.
        assertTrue(values.get("start").getAsString(),
                values.get("start").getAsString().matches("2024-12-31T14:30:00([+-]\\d\\d:\\d\\d|Z)"));
    }

    @Test
    public void j24_anInlineButtonSubmitsItsValue() {
        MultiFormActivity form = openFromNotifications(form("Buttons", "buttons",
                field("inputString", "note", "optional", true),
                field("inlineButton", "accept", "buttonLabel", "Accept", "value", 3),
                field("footerButton", "later", "buttonLabel", "Later", "value", 9)));
        // The inline button is a field of its own, labelled from buttonLabel.
        Button inline = (Button) view(form, "accept").findViewById(R.id.button);
        assertEquals("Accept", inline.getText().toString());
        // The inline tap submits like a footer button, sending its own value 3 rather than the
        // footer's 9.
        inline.performClick();
        assertTrue(form.isFinishing());

        JsonObject response = awaitResponse("buttons");
        assertEquals(3, response.get("submitValue").getAsInt());
        // An optional text field left empty is sent as JSON null.
        assertTrue(values(response).get("note").isJsonNull());
    }

    // ------------------------------------------------------------------ rules and branches

    @Test
    public void requiredFieldsBlockTheSubmitAndOnlyTheFirstIsFlagged() {
        // Plain strings serve as both labels and values for the droplist and the radio group.
        JsonArray sizes = new JsonArray();
        sizes.add("S");
        sizes.add("M");
        MultiFormActivity form = openFromNotifications(form("Required", "required",
                field("inputString", "name"),
                field("droplist", "size", "values", sizes),
                field("radioButtons", "colour", "values", sizes),
                field("date", "day"),
                field("inputString", "remark", "optional", true),
                field("footerButton", "ok", "buttonLabel", "Send", "value", 1)));

        // Validation stops at the first failing field in form order, name here, and reports it in
        // a dialog.
        clickFooter(form, "Send");
        assertEquals(form.getString(R.string.inputtext_not_optional), latestDialogMessage());
        // Only that first field gets the ErrorBorder background; size, also unset, has none.
        assertTrue(view(form, "name").getBackground() instanceof GenericFragment.ErrorBorder);
        assertNull(view(form, "size").getBackground());

        // Each fix moves the report on to the next required field: droplist, then radios, then
        // date.
        typeInto(form, "name", "Ann");
        clickFooter(form, "Send");
        assertEquals(form.getString(R.string.droplist_not_optional), latestDialogMessage());
        ((Spinner) view(form, "size").findViewById(R.id.droplist)).setSelection(1);
        clickFooter(form, "Send");
        assertEquals(form.getString(R.string.radiobutton_not_optional), latestDialogMessage());
        ((ViewGroup) view(form, "colour").findViewById(R.id.rgroup)).getChildAt(0).performClick();
        clickFooter(form, "Send");
        assertEquals(form.getString(R.string.date_not_optional), latestDialogMessage());
        // Blocked submits leave the form open and put nothing in the pending queue.
        assertFalse(form.isFinishing());
        assertTrue(app.pendingRunnableItems.isEmpty());

        AlertDialog picker = openPicker(form, "day");
        // Pressing OK without touching the pickers still counts as a chosen date, so the next
        // submit passes.
        pressOk(picker);
        clickFooter(form, "Send");
        JsonObject values = values(awaitResponse("required"));
        // Position 1, just after the prompt, is "S".
        assertEquals("S", values.get("size").getAsString());
        assertTrue(values.get("remark").isJsonNull());
    }

    @Test
    public void numbersMustParseAndLieInTheirRange() {
        MultiFormActivity form = openFromNotifications(form("Numbers", "numbers",
                field("inputInteger", "count", "minValue", 1, "maxValue", 50),
                field("inputReal", "weight", "minValue", 0.5, "maxValue", 2.5),
                field("footerButton", "ok", "buttonLabel", "Send", "value", 1)));
        // weight gets a valid value first, so count is the only invalid field while it is tested.
        typeInto(form, "weight", "1.5");

        // A decimal fails integer parsing; the message quotes the text as typed.
        typeInto(form, "count", "3.5");
        clickFooter(form, "Send");
        assertEquals(form.getString(R.string.val_bad_integer, "3.5"), latestDialogMessage());
        // 51 parses but exceeds maxValue 50; the message carries the text and both bounds.
        typeInto(form, "count", "51");
        clickFooter(form, "Send");
        assertEquals(form.getString(R.string.val_bad_integer_range, "51", 1, 50), latestDialogMessage());
        assertTrue(view(form, "count").getBackground() instanceof GenericFragment.ErrorBorder);
        // Typing a valid value clears the border at once, with no further submit.
        typeInto(form, "count", "50");
        assertNull(view(form, "count").getBackground());

        typeInto(form, "weight", "heavy");
        clickFooter(form, "Send");
        assertEquals(form.getString(R.string.val_bad_number, "heavy"), latestDialogMessage());
        // 2.6 parses but lies above maxValue 2.5.
        typeInto(form, "weight", "2.6");
        clickFooter(form, "Send");
        assertEquals(form.getString(R.string.val_bad_double_range, "2.6", 0.5, 2.5), latestDialogMessage());
        assertFalse(form.isFinishing());

        // Surrounding spaces are accepted, and the bounds 2.5 and 50 both pass, so each range is
        // checked inclusively.
        typeInto(form, "weight", " 2.5 ");
        clickFooter(form, "Send");
        JsonObject values = values(awaitResponse("numbers"));
        assertEquals(50, values.get("count").getAsInt());
        assertEquals(2.5, values.get("weight").getAsDouble(), 0);
    }

    @Test
    public void aFormTurnedToLandscapeIsStillSubmitted() {
        // only a footer button and a field with no view of its own
        openFromNotifications(form("Clock in", "clock",
                field("currentDateTime", "when"),
                field("footerButton", "in", "buttonLabel", "In", "value", 1)));
        // recreate() destroys and rebuilds the activity as on rotation; the returned object is the
        // new instance, which the clicks must target.
        MultiFormActivity form = formController.recreate().get();
        clickFooter(form, "In");
        assertTrue(form.isFinishing());
        // currentDateTime has no view; the first ten characters of its value, the date, must equal
        // today's LocalDate.
        assertEquals(new org.joda.time.LocalDate().toString(), values(awaitResponse("clock")).get("when").getAsString().substring(0, 10));

        // a typed value comes back with its field
        openFromNotifications(form("Site check", "checks/site",
                field("inputString", "site"),
                field("footerButton", "ok", "buttonLabel", "Send", "value", 7)));
        // Typed into the instance before recreation; the rebuilt instance must still send it, so
        // field state survives the rebuild.
        typeInto(formController.get(), "site", "North yard");
        form = formController.recreate().get();
        clickFooter(form, "Send");
        assertEquals("North yard", values(awaitResponse("checks/site")).get("site").getAsString());
    }

    @Test
    public void libraryFormNamedByPayloadNameIsFetchedFromTheServerAndSubmittedAsACopy() {
        // The library entry names a stored form, which the app fetches from the server when the
        // entry is opened.
        putInLibrary("SafetyCheck");
        final MultiFormActivity form = openFromLibrary(0);
        // The fetch is asynchronous; view returns null until the people field's fragment exists,
        // so the test waits on it.
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return view(form, "people") != null;
            }
        });
        typeInto(form, "site", "Dock");
        typeInto(form, "people", "4");
        clickFooter(form, "Submit");

        JsonObject values = values(awaitResponse("checks/safety"));
        assertEquals("Dock", values.get("site").getAsString());
        assertEquals(4, values.get("people").getAsInt());
        // The untouched checkbox sends false, not null.
        assertFalse(values.get("clear").getAsBoolean());
        // The library still holds one entry with no responsePayload, so the submit left the stored
        // record as it was.
        assertEquals(1, app.libraryItems.size());
        assertNull(app.libraryItems.get(0).responsePayload);

        // A name the server lacks yields the bad_not_found dialog with that name, and pressing OK
        // finishes the form.
        putInLibrary("NoSuchForm");
        final MultiFormActivity missing = openFromLibrary(0);
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowDialog.getLatestDialog() instanceof AlertDialog
                        && String.format(missing.getString(R.string.bad_not_found), "NoSuchForm").equals(latestDialogMessage());
            }
        });
        pressOk((AlertDialog) ShadowDialog.getLatestDialog());
        assertTrue(missing.isFinishing());

        // A failed lookup reports the failure, not a missing form
        server.stop();
        // With the server stopped the lookup itself fails, and the message starts with the
        // indirect_invalid text formatted with an empty detail.
        putInLibrary("SafetyCheck");
        final MultiFormActivity unreachable = openFromLibrary(0);
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowDialog.getLatestDialog() instanceof AlertDialog && latestDialogMessage()
                        .startsWith(unreachable.getString(R.string.indirect_invalid, ""));
            }
        });
    }

    // ------------------------------------------------------------------ helpers

    /** A push payload as the server sends a form: title, responseTopic and its fields. */
    private static JsonObject form(String title, String responseTopic, JsonObject... fields) {
        // body is derived from the title; the fields array keeps argument order, which the
        // required-field test relies on to know which field is reported first.
        JsonObject payload = new JsonObject();
        payload.addProperty("title", title);
        payload.addProperty("body", title + " form");
        payload.addProperty("responseTopic", responseTopic);
        JsonArray array = new JsonArray();
        for (int i = 0; i < fields.length; i++) {
            array.add(fields[i]);
        }
        payload.add("fields", array);
        return payload;
    }

    /**
     * Arguments alternate key and value; numbers, booleans and JSON elements keep their type,
     * anything else is cast to String, and an odd count throws on the missing value.
     */
    private static JsonObject field(String type, String id, Object... keysAndValues) {
        JsonObject o = new JsonObject();
        o.addProperty("type", type);
        o.addProperty("id", id);
        for (int i = 0; i < keysAndValues.length; i += 2) {
            String key = (String) keysAndValues[i];
            Object value = keysAndValues[i + 1];
            if (value instanceof JsonElement) {
                o.add(key, (JsonElement) value);
            } else if (value instanceof Number) {
                o.addProperty(key, (Number) value);
            } else if (value instanceof Boolean) {
                o.addProperty(key, (Boolean) value);
            } else {
                o.addProperty(key, (String) value);
            }
        }
        return o;
    }

    /**
     * One choice for droplists and button clusters; value is what the form sends when the choice
     * is picked.
     */
    private static JsonObject option(String label, int value) {
        JsonObject o = new JsonObject();
        o.addProperty("label", label);
        o.addProperty("value", value);
        return o;
    }

    /** A library form (ArsRCSPayload record) that names the stored form to show. */
    private void putInLibrary(String payloadName) {
        // Unlike form(), this payload has no fields, only the payloadName of the form to fetch,
        // wrapped in a record with its own name.
        JsonObject indirect = new JsonObject();
        indirect.addProperty("title", "Safety");
        indirect.addProperty("payloadName", payloadName);
        indirect.addProperty("responseTopic", "checks/safety");
        JsonObject record = new JsonObject();
        record.addProperty("name", "Indirect");
        record.add("payload", indirect);
        JsonArray records = new JsonArray();
        records.add(record);
        // Hands the one-record array to the app as its library content, which the Launch tab
        // lists.
        app.updateLibrary(records, null);
    }

    /** The payload arrives as a notification and is tapped in the Notifications tab. */
    private MultiFormActivity openFromNotifications(JsonObject payload) {
        app.addNotificationByNamespace(payload, false);
        // The new notification is expected at position 0 of the tab's list.
        return tapInTab(TabNotificationsFragment.class, 0);
    }

    private MultiFormActivity openFromLibrary(int position) {
        return tapInTab(TabLaunchFragment.class, position);
    }

    private MultiFormActivity tapInTab(Class<? extends Fragment> tab, int position) {
        // A fresh MainPageActivity is built for each tap, so its lists show the app state as it is
        // now.
        MainPageActivity main = Robolectric.buildActivity(MainPageActivity.class).setup().get();
        // Idling lets the tab fragments attach and fill their lists before the search.
        ShadowLooper.idleMainLooper();
        ListView list = null;
        List<Fragment> fragments = main.getSupportFragmentManager().getFragments();
        // Searches every attached fragment for the wanted tab class; if several match, the last
        // one wins.
        for (int i = 0; i < fragments.size(); i++) {
            if (tab.isInstance(fragments.get(i))) {
                list = (ListView) fragments.get(i).getView().findViewById(R.id.listView);
            }
        }
        // The item id passed equals the position; the list's click listener is what starts the
        // form.
        list.performItemClick(null, position, position);
        // Robolectric records started intents instead of launching them, so the form activity is
        // built here from the captured intent.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(MultiFormActivity.class.getName(), intent.getComponent().getClassName());
        // Kept in formController so the rotation test can recreate this same screen.
        formController = Robolectric.buildActivity(MultiFormActivity.class, intent).setup();
        MultiFormActivity form = formController.get();
        // Idling lets the field fragments attach before tests look them up.
        ShadowLooper.idleMainLooper();
        return form;
    }

    /** The root view of the field with this id (fragments are tagged with it). */
    private static View view(MultiFormActivity form, String id) {
        // Field fragments live in the platform FragmentManager, not the support one; the result is
        // null while a field has no fragment, which the library test polls on.
        android.app.Fragment f = form.getFragmentManager().findFragmentByTag(id);
        return f != null ? f.getView() : null;
    }

    private static String text(MultiFormActivity form, String id, int viewId) {
        return ((TextView) view(form, id).findViewById(viewId)).getText().toString();
    }

    private static void typeInto(MultiFormActivity form, String id, String text) {
        ((EditText) view(form, id).findViewById(R.id.textInput)).setText(text);
    }

    /** As a user's drag: the bar reports the new position with fromUser set. */
    private static void slideTo(MultiFormActivity form, String id, int percent) {
        // setProgress alone does not mark the change as coming from the user.
        SeekBar bar = (SeekBar) view(form, id).findViewById(R.id.slider_seekbar);
        bar.setProgress(percent);
        // The form's own listener, taken from the shadow, is called directly with fromUser true.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, percent, true);
    }

    private static void clickFooter(MultiFormActivity form, String label) {
        // Every footer child is cast to Button and matched by its visible label.
        ViewGroup footer = (ViewGroup) form.findViewById(R.id.footer);
        for (int i = 0; i < footer.getChildCount(); i++) {
            Button b = (Button) footer.getChildAt(i);
            if (label.equals(b.getText().toString())) {
                b.performClick();
                // Idling runs the work the click posted, such as a validation dialog or finishing
                // the activity.
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        // No footer button carries that label.
        throw new AssertionError("no footer button " + label);
    }

    private static AlertDialog openPicker(MultiFormActivity form, String id) {
        // Date and datetime fields share the button_datetime trigger.
        view(form, id).findViewById(R.id.button_datetime).performClick();
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Both kinds of dialog contain a DatePicker, which checks that the picker, not some other
        // dialog, opened.
        assertNotNull(dialog.findViewById(R.id.datePicker));
        return (AlertDialog) dialog;
    }

    private static void pressOk(AlertDialog dialog) {
        // The positive button confirms the picker or closes a message dialog; idling runs what it
        // posted.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static String latestDialogMessage() {
        // Only the latest dialog is read, so each check sees the message just shown, not an
        // earlier one.
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }

    /** Every button of the cluster lies within the flow's padding, so none is cut off. */
    private static void assertInsideThePadding(ViewGroup flow) {
        // Each child's four edges are compared with the flow's size less its padding; the failure
        // message lists the child's bounds and the flow's size.
        for (int i = 0; i < flow.getChildCount(); i++) {
            View b = flow.getChildAt(i);
            String where = "button " + i + " at " + b.getLeft() + "," + b.getTop() + "-" + b.getRight() + "," + b.getBottom()
                    + " in " + flow.getWidth() + "x" + flow.getHeight();
            assertTrue(where, b.getLeft() >= flow.getPaddingLeft() && b.getRight() <= flow.getWidth() - flow.getPaddingRight());
            assertTrue(where, b.getTop() >= flow.getPaddingTop() && b.getBottom() <= flow.getHeight() - flow.getPaddingBottom());
        }
    }

    /** The payload of the one event published to the topic, once it is there. */
    private JsonObject awaitResponse(final String topic) {
        // A one-element array lets the anonymous Callable hand its match back.
        final JsonObject[] found = new JsonObject[1];
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Events of the ns1 namespace, each with a topic and a payload.
                List<JsonObject> events = server.published("ns1");
                for (int i = 0; i < events.size(); i++) {
                    // All events are scanned; if several match the topic, the last one wins.
                    if (topic.equals(events.get(i).get("topic").getAsString())) {
                        found[0] = events.get(i).getAsJsonObject("payload");
                    }
                }
                return found[0] != null;
            }
        });
        return found[0];
    }

    private static JsonObject values(JsonObject response) {
        return response.getAsJsonObject("values");
    }

    /** A plain web host for the image a form links to. */
    private static HttpServer serveImage() throws IOException {
        // A blank 40x30 PNG is encoded once in memory and served for every request.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
        final byte[] bytes = png.toByteArray();
        // Port 0 lets the system pick a free port; backlog 0 uses the system default.
        HttpServer host = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        host.createContext("/site.png", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                exchange.getResponseHeaders().set("Content-Type", "image/png");
                // The length is known, so it is sent ahead as the fixed body length.
                exchange.sendResponseHeaders(200, bytes.length);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
            }
        });
        host.start();
        return host;
    }
}
