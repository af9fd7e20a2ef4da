/*
 * Shows a form built from a JSON payload held as the application's pending runnable item, checks
 * the user's answers and queues them for publishing. onCreate gets the field list in one of three
 * ways: straight from the payload, from a page set's start page, or through GetIncludedFieldsTask,
 * which looks up a stored payload by name and reports back through onGetIncludedCompleted. Each
 * successful path ends in completeInitialization, which turns the fields into Configuration
 * objects, adds the fragment-backed ones to the screen, builds the footer buttons and asks for
 * audio or camera permission. Footer or inline buttons submit the form: onSubmitButtonClicked
 * validates the configurations, builds a response payload, attaches it to the pending item and
 * enqueues that item. Across a recreation, onSaveInstanceState and onRestoreInstanceState carry
 * the activity's own fields and the non-fragment configurations' JSON, while fragment
 * configurations come back through onRestoreAddConfig.
 */
package io.telvetix.rcs;

import android.Manifest;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.google.common.collect.Lists;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.telvetix.client.BaseResponseHandler;
import io.telvetix.client.Telvetix;
import io.telvetix.client.TelvetixError;
import io.telvetix.rcs.elements.GenericFragment;
import io.telvetix.rcs.elements.GenericFragment.Configuration;
import io.telvetix.rcs.elements.GenericFragment.CurrentDateTimeConfiguration;
import io.telvetix.rcs.elements.GenericFragment.CurrentLocationConfiguration;
import io.telvetix.rcs.elements.GenericFragment.FooterButtonConfiguration;
import io.telvetix.rcs.elements.InlineButtonFragment;
import io.telvetix.rcs.misc.LibraryItem;
import io.telvetix.rcs.misc.UploadItem;
import io.telvetix.rcs.misc.VLog;
import io.telvetix.rcs.tasks.TelvetixAsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MultiFormActivity extends CommonAppCompatActivity {

    private static final String TAG = "MultiFormActivity";
    /**
     * Request code used with requestPermissions; recordMediaPermissions ignores results that carry
     * any other code.
     */
    private static final int GET_PERMISSIONS = 10;
    private static final int REQUEST_LOGIN_AFTER_PUBLISH_FAILED = 1;

    /**
     * Set as the result by onGetIncludedCompleted when the payload lookup fails with status 401.
     */
    public static final int RESULT_FORCE_LOGIN = 100;    // returned when user must log in again

    private String operation;
    private String responseTopic;
    private String receiptTopic;
    /**
     * Field definitions the form is built from; saved as a JSON string and parsed again on
     * restore.
     */
    private JsonArray fields;
    /**
     * Configurations shown in the form, in field order. completeInitialization moves footer
     * buttons out of this list, and onSubmitButtonClicked validates every entry and collects its
     * response.
     */
    private List<Configuration> configs;
    /**
     * Filled by GenericFragment.createFromJSON; only these configurations' original JSON is
     * written to the saved state, and each one also adds to the submitted values.
     */
    private List<Configuration> nonFragmentConfigs;
    private List<FooterButtonConfiguration> footerButtonConfigurations;
    /**
     * Set only once the response has been enqueued, so that cleanupOnExit leaves the
     * configurations' resources alone after a submission.
     */
    private boolean wasSubmitted;
    private JsonObject responsePayload;
    /**
     * The payload's "state" object, returned unchanged as "state" in the response payload.
     */
    private JsonObject passthruObject;
    /**
     * True when any fragment-backed configuration has type "inlineButton"; it is saved and
     * restored with the rest of the state.
     */
    private boolean inlineSubmitButtonsFound;
    /**
     * Vertical scroll offset of the form, taken in onSaveInstanceState and applied in onResume.
     */
    private int scrollY;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_multi_form);

        TelvetixApplication app = (TelvetixApplication) getApplication();

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        if (savedInstanceState == null) {
            VLog.e(TAG, "onCreate ");

            JsonObject payload = null;
            if (app.pendingRunnableItem != null) {
                payload = app.pendingRunnableItem.payload;
                actionBar.setTitle(app.pendingRunnableItem.title);
            }
            // With no pending item, or an item without a payload, a payload with an empty "fields"
            // array is made, so the fields branch below builds an empty form.
            if (payload == null) {
                payload = new JsonObject();
                payload.add("fields", new JsonArray());
            }

            boolean payloadIsValid = true;
            // The operation defaults to "get" when the payload has none; the two topics default to
            // null.
            operation = TelvetixApplication.getString(payload, "operation", "get");
            responseTopic = TelvetixApplication.getString(payload, "responseTopic", null);
            receiptTopic = TelvetixApplication.getString(payload, "receiptTopic", null);
            // "state" is kept only when it is a JSON object; a primitive or array value is ignored
            // and no state is echoed back.
            if (payload.has("state")) {
                JsonElement tempElement = payload.get("state");
                if (tempElement != null && tempElement.isJsonObject()) {
                    passthruObject = tempElement.getAsJsonObject();
                }
            }
            // A payload name takes precedence over inline fields and page sets. The form is then
            // built only once the asynchronous lookup completes, so configs stays null until then.
            if (payload.has("payloadName")) {
                String payloadName = payload.get("payloadName").getAsString();
                GetIncludedFieldsTask task = new GetIncludedFieldsTask(app.getTelvetixSDK(), payloadName);
                task.execute((Void)null);

            // If the VAIL pushed the whole form definition, install it
            } else if (payload.has("fields") && payload.get("fields").isJsonArray()) {
                this.fields = payload.getAsJsonArray("fields");

                completeInitialization();

            // If the VAIL pushed a page set, install the fields of its start page
            } else if (payload.has("pageSet") && payload.get("pageSet").isJsonObject()) {
                JsonObject pageSet = payload.get("pageSet").getAsJsonObject();
                if (pageSet.has("views") && pageSet.get("views").isJsonObject()) {
                    JsonObject views = pageSet.get("views").getAsJsonObject();
                    // Only the "__START__" view of the page set is used; any other views are not
                    // read here.
                    if (views.has("__START__") && views.get("__START__").isJsonObject()) {
                        JsonObject startPage = views.get("__START__").getAsJsonObject();
                        if (startPage.has("fields") && startPage.get("fields").isJsonArray()) {
                            this.fields = startPage.getAsJsonArray("fields");

                            completeInitialization();
                        } else {
                            payloadIsValid = false;
                        }
                    } else {
                        payloadIsValid = false;
                    }
                } else {
                    payloadIsValid = false;
                }

            } else {
                this.fields = new JsonArray();

                this.completeInitialization();
            }

            // Only the page-set branch can clear this flag. Its dialog cannot be cancelled, and
            // pressing OK closes the activity.
            if (!payloadIsValid) {
                new AlertDialog.Builder(MultiFormActivity.this)
                        .setMessage(getString(R.string.bad_payload))
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        })
                        .show();
            }

            // A newly created form starts at the top of the scroll view.
            scrollY = 0;

        } else {
            VLog.e(TAG, "onCreate RESTORING");
            if (app.pendingRunnableItem != null) {
                actionBar.setTitle(app.pendingRunnableItem.title);
            }
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding any items, so the action bar shows only the Up arrow.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            VLog.e(TAG, "EXITING VIA UP");

            // Releases resources before finish so that an unsubmitted form does not leave them
            // behind; returning true marks the Up event as handled.
            cleanupOnExit();

            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        VLog.e(TAG, "EXITING VIA BACK");

        // Cleanup must come before super, because the superclass call finishes the activity.
        cleanupOnExit();

        super.onBackPressed();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only logs the key; the event is passed on to the superclass unchanged and cleanup is
        // left to onBackPressed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            VLog.e(TAG, "EXITING VIA KEYCODE BACK");
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Delegates to the static helper so the same bookkeeping can be shared.
        recordMediaPermissions(requestCode, permissions, grantResults);
    }

    /**
     * Records the answer to a GET_PERMISSIONS request, here and in ChatroomActivity.
     */
    static void recordMediaPermissions(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Arrays of unequal length are rejected so that permissions[i] and grantResults[i] always
        // describe the same permission.
        if (requestCode != GET_PERMISSIONS ||
                grantResults.length != permissions.length) {
            return;
        }

        // Only RECORD_AUDIO and CAMERA are recorded; other permissions in the result are skipped.
        // A denial sets the flag to false even if it was true before.
        for (int i = 0; i < grantResults.length; i++) {
            if (permissions[i].equals(Manifest.permission.RECORD_AUDIO)) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    VLog.e(TAG, "User granted permission to use audio");
                    TelvetixApplication.INSTANCE.hasAudioPermission = true;
                } else {
                    VLog.e(TAG, "User denied permission to use audio");
                    TelvetixApplication.INSTANCE.hasAudioPermission = false;
                }

            } else if (permissions[i].equals(Manifest.permission.CAMERA)) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    VLog.e(TAG, "User granted permission to use camera");
                    TelvetixApplication.INSTANCE.hasCameraPermission = true;
                } else {
                    VLog.e(TAG, "User denied permission to use camera");
                    TelvetixApplication.INSTANCE.hasCameraPermission = false;
                }
            }
        }
    }

    /**
     * Builds the form from this.fields, which must already be set. It creates the configurations,
     * adds the fragments in a single transaction, puts the footer buttons in place and requests
     * any media permissions the fields need.
     */
    private void completeInitialization() {
        this.footerButtonConfigurations = new ArrayList<FooterButtonConfiguration>();
        this.nonFragmentConfigs = new ArrayList<Configuration>();
        // createFromJSON returns the configurations and adds the ones that are not fragments to
        // nonFragmentConfigs, which is passed in empty.
        this.configs = GenericFragment.createFromJSON(this.fields, this.nonFragmentConfigs);

        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();

        boolean audioRequired = false;
        boolean cameraRequired = false;

        this.inlineSubmitButtonsFound = false;

        for (int i = 0; i < this.configs.size(); i++) {
            Configuration config = this.configs.get(i);
            // Each fragment goes into the vertical container, tagged with its configuration id.
            if (config.fragment != null) {
                ft.add(R.id.vertContainer, config.fragment, config.id);
                if (config.type.equals("inlineButton")) {
                    this.inlineSubmitButtonsFound = true;
                }
            } else if (config.type.equals("footerButton")) {
                FooterButtonConfiguration configFooterButton = (FooterButtonConfiguration)config;
                this.footerButtonConfigurations.add(configFooterButton);
                this.configs.remove(config);
                i--;
            }
            // The permission needs are checked on every configuration, including footer buttons
            // and configurations without a fragment.
            if (config.isAudioRequired) {
                audioRequired = true;
            }
            if (config.isCameraRequired) {
                cameraRequired = true;
            }
        }

        // The transaction is committed once, after all fragments have been added, so they appear
        // together in field order.
        ft.commit();

        // Each footer button gets a Button tagged with its configuration; a click reads the tag
        // back and submits with that button's value.
        if (this.footerButtonConfigurations.size() > 0) {
            LinearLayout ll = (LinearLayout)findViewById(R.id.footer);
            ll.removeAllViews();
            for (int i = 0; i < this.footerButtonConfigurations.size(); i++) {
                FooterButtonConfiguration fbc = this.footerButtonConfigurations.get(i);
                Button b = new Button(this);
                fbc.setAID(b);
                b.setTag(fbc);
                b.setText(fbc.buttonLabel);
                b.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                b.setPadding(10, 0, 10, 0);
                ll.addView(b);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FooterButtonConfiguration fbc1 = (FooterButtonConfiguration)v.getTag();
                        MultiFormActivity.this.onSubmitButtonClicked(fbc1.value);
                    }
                });
            }
        } else {
            // A form without footer buttons hides the footer area completely.
            LinearLayout ll = (LinearLayout)findViewById(R.id.footer);
            ll.setVisibility(View.GONE);
        }

        // If this form has any capability to require it, ask the user to grant permission.
        // Permissions already granted are recorded and only the missing ones are requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Lists only the permissions that are still missing. Ones already granted are recorded
            // at once, so no request is made when nothing is missing.
            List<String> requestPermissions = new ArrayList<String>();

            if (audioRequired) {
                if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                    VLog.e(TAG, "App already has permission to use audio");
                    TelvetixApplication.INSTANCE.hasAudioPermission = true;
                } else {
                    requestPermissions.add(Manifest.permission.RECORD_AUDIO);
                }
            }

            if (cameraRequired) {
                if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    VLog.e(TAG, "App already has permission to use camera");
                    TelvetixApplication.INSTANCE.hasCameraPermission = true;
                } else {
                    requestPermissions.add(Manifest.permission.CAMERA);
                }
            }

            if (requestPermissions.size() > 0) {
                // The answer arrives in onRequestPermissionsResult under GET_PERMISSIONS.
                ActivityCompat.requestPermissions(this, requestPermissions.toArray(new String[0]), GET_PERMISSIONS);
            }

        } else {
            // Before runtime permissions, permissions are granted at install, so both flags are
            // set to true.
            TelvetixApplication.INSTANCE.hasAudioPermission = true;
            TelvetixApplication.INSTANCE.hasCameraPermission = true;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Save the activity's own state alongside that of the fragments
        savedInstanceState.putString("operation", this.operation);
        savedInstanceState.putString("responseTopic", this.responseTopic);
        savedInstanceState.putString("receiptTopic", this.receiptTopic);
        savedInstanceState.putBoolean("inlineSubmitButtonsFound", this.inlineSubmitButtonsFound);
        // A null field list is stored as null, so restore skips parsing it.
        if (this.fields != null) {
            savedInstanceState.putString("fields", this.fields.toString());
        } else {
            savedInstanceState.putString("fields", null);
        }
        if (this.passthruObject != null) {
            savedInstanceState.putString("passthruObject", this.passthruObject.toString());
        } else {
            savedInstanceState.putString("passthruObject", null);
        }
        // The scroll position is captured now, so that onResume can return the view to it after
        // recreation.
        ScrollView sv = (ScrollView)findViewById(R.id.scrollView);
        this.scrollY = sv.getScrollY();
        VLog.e(TAG, "onSaveInstanceState: Saving ScrollView " + this.scrollY);
        savedInstanceState.putInt("scrollY", this.scrollY);

        // The original JsonObjects of the non-fragment configurations are saved together as one array
        JsonArray allObjects = new JsonArray();
        // nonFragmentConfigs is null while the payload lookup is still pending; an empty array
        // "[]" is saved then, so restore always has something to parse.
        if (this.nonFragmentConfigs != null) {
            for (int i = 0; i < this.nonFragmentConfigs.size(); i++) {
                Configuration config = this.nonFragmentConfigs.get(i);
                allObjects.add(config.originalJsonObject);
            }
        }
        savedInstanceState.putString("nonFragmentConfigurations", allObjects.toString());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        this.operation = savedInstanceState.getString("operation");
        this.responseTopic = savedInstanceState.getString("responseTopic");
        this.receiptTopic = savedInstanceState.getString("receiptTopic");
        this.inlineSubmitButtonsFound = savedInstanceState.getBoolean("inlineSubmitButtonsFound");
        String fieldsAsString = savedInstanceState.getString("fields");
        JsonParser parser = new JsonParser();
        if (fieldsAsString != null) {
            this.fields = parser.parse(fieldsAsString).getAsJsonArray();
        }
        String passthruAsString = savedInstanceState.getString("passthruObject");
        if (passthruAsString != null) {
            this.passthruObject = parser.parse(passthruAsString).getAsJsonObject();
        }

        // configs is not rebuilt here; after a restore it is filled only through
        // onRestoreAddConfig, and it stays empty for a form whose fields have no fragment.
        // Footer buttons go into both nonFragmentConfigs and footerButtonConfigurations, as they
        // were before the save.
        if (this.configs == null) {
            this.configs = new ArrayList<Configuration>();
        }
        this.nonFragmentConfigs = new ArrayList<Configuration>();
        this.footerButtonConfigurations = new ArrayList<FooterButtonConfiguration>();
        // Only the non-fragment configurations were saved; rebuild them from their original JSON.
        JsonArray allLastObjects = parser.parse(savedInstanceState.getString("nonFragmentConfigurations")).getAsJsonArray();
        for (int i = 0; i < allLastObjects.size(); i++) {
            JsonObject originalJsonObject = allLastObjects.get(i).getAsJsonObject();
            String type = TelvetixApplication.getString(originalJsonObject, "type", null);

            // The "type" member chooses the class to rebuild. Entries of any type other than these
            // three are dropped.
            switch(type) {
                case "footerButton":
                    FooterButtonConfiguration fbc = new FooterButtonConfiguration(originalJsonObject);
                    this.nonFragmentConfigs.add(fbc);
                    this.footerButtonConfigurations.add(fbc);
                    break;

                case "currentLocation":
                    CurrentLocationConfiguration clc = new CurrentLocationConfiguration(originalJsonObject);
                    this.nonFragmentConfigs.add(clc);
                    break;

                case "currentDateTime":
                    CurrentDateTimeConfiguration ctc = new CurrentDateTimeConfiguration(originalJsonObject);
                    this.nonFragmentConfigs.add(ctc);
                    break;
            }
        }
        // Footer buttons are created in code, so they are rebuilt here exactly as
        // completeInitialization builds them, including the click handler that submits the tagged
        // value.
        LinearLayout ll = (LinearLayout)findViewById(R.id.footer);
        if (this.footerButtonConfigurations.size() > 0) {
            ll.removeAllViews();
            for (int i = 0; i < this.footerButtonConfigurations.size(); i++) {
                FooterButtonConfiguration fbc = this.footerButtonConfigurations.get(i);
                Button b = new Button(MultiFormActivity.this);
                fbc.setAID(b);
                b.setTag(fbc);
                b.setText(fbc.buttonLabel);
                b.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                b.setPadding(10, 0, 10, 0);
                ll.addView(b);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FooterButtonConfiguration fbc1 = (FooterButtonConfiguration)v.getTag();
                        MultiFormActivity.this.onSubmitButtonClicked(fbc1.value);
                    }
                });
            }
        } else {
            ll.setVisibility(View.GONE);
        }

        // Only stored here; onResume does the actual scrolling.
        this.scrollY = savedInstanceState.getInt("scrollY");
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Restore the scroll view position 250ms later so that any re-layout happens first.
        final ScrollView sv = (ScrollView)findViewById(R.id.scrollView);
        // Scrolling is delayed so that layout after recreation settles first; an immediate
        // scrollTo could act on content that is not yet its full height.
        sv.postDelayed(new Runnable() {
            @Override
            public void run() {
                VLog.e(TAG, "onResume: Restore ScrollView position " + MultiFormActivity.this.scrollY);
                sv.scrollTo(0, MultiFormActivity.this.scrollY);
            }
        }, 250);
    }

    /**
     * Adds a configuration that is being restored, creating the list if needed.
     *
     * @param config The Configuration to be added
     */
    public void onRestoreAddConfig(Configuration config) {
        // Both this method and onRestoreInstanceState create the list only when it is null, so
        // configurations added here are kept whichever of the two runs first.
        if (this.configs == null) {
            VLog.e(TAG, "onRestoreAddConfig INITIALIZE");
            this.configs = new ArrayList<Configuration>();
        }
        VLog.e(TAG, "onRestoreAddConfig ADD CONFIG " + config.getClass().getName());
        this.configs.add(config);
    }

    /**
     * This is a common routine called by any fragment that wants to activate the submit button.
     * This will verify that everything is okay, construct a response JSON object if that's okay,
     * and then end the form completely
     */
    public void onSubmitButtonClicked(int buttonValue) {
        VLog.e(TAG, "Button " + buttonValue + " was clicked");
        TelvetixApplication app = (TelvetixApplication)getApplication();
        app.getTelvetixSDK();

        boolean firstTime = true;
        String errorMessage = null;
        Configuration config;
        // Every configuration is validated and only the first failure is flagged. Later ones have
        // their flag cleared even if invalid: with [A valid, B invalid, C invalid], B is flagged,
        // A and C are cleared, and B's message is shown.
        for (int i = 0; i < this.configs.size(); i++) {
            config = this.configs.get(i);
            String tempError = config.validate();
            if (firstTime && tempError != null) {
                firstTime = false;
                errorMessage = tempError;
                config.showErrorFlag();
            } else {
                config.clearErrorFlag();
            }
        }
        if (errorMessage != null) {
            // Only the first invalid item is flagged and reported
            new AlertDialog.Builder(this)
                    .setMessage(errorMessage)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Do nothing
                        }
                    })
                    .show();

            // Returning here leaves the form open so the user can correct the flagged field.
            return;
        }

        // The response carries the button value, the optional topic and state, the user and device
        // identity, and a "values" object that each configuration fills in.
        this.responsePayload = new JsonObject();
        JsonObject outgoingValues = new JsonObject();
        this.responsePayload.addProperty("submitValue", buttonValue);
        if (this.responseTopic != null) {
            this.responsePayload.addProperty("responseTopic", this.responseTopic);
        }
        if (this.passthruObject != null) {
            this.responsePayload.add("state", this.passthruObject);
        }
        this.responsePayload.addProperty("username", app.getUsername());
        this.responsePayload.addProperty("deviceId", TelvetixApplication.deviceId);
        this.responsePayload.addProperty("deviceName", TelvetixApplication.deviceName);
        this.responsePayload.add("values", outgoingValues);
        // Fragment configurations add their entries first and non-fragment ones after, all into
        // the same outgoing values object.
        for (int i = 0; i < this.configs.size(); i++) {
            config = this.configs.get(i);
            config.addResponse(outgoingValues);
        }
        for (int i = 0; i < this.nonFragmentConfigs.size(); i++) {
            config = this.nonFragmentConfigs.get(i);
            config.addResponse(outgoingValues);
        }

        // Queue this item to be published.
        if (app.pendingRunnableItem != null) {
            if (app.pendingRunnableItem.itemType == UploadItem.LIBRARYITEM) {
                // Library items are submitted as a clone
                app.pendingRunnableItem = ((LibraryItem)app.pendingRunnableItem).clone();
            }
            // wasSubmitted is set before enqueueing, and the pending item is cleared afterwards so
            // it cannot be submitted twice.
            app.pendingRunnableItem.responsePayload = this.responsePayload;
            this.wasSubmitted = true;
            app.enqueueRunnableItem(app.pendingRunnableItem);
            app.pendingRunnableItem = null;
        }

        // Finishing here skips cleanupOnExit, so the configurations' resources stay available to
        // the queued item.
        finish();   // once it's processed, we're done
    }

    /**
     * Handles a click on an inline button; without a configuration the form is submitted with the value 0.
     */
    public void onSubmitButtonClicked(View v, InlineButtonFragment.Configuration cfgInlineButton) {
        // The value defaults to 0 when no inline button configuration is given.
        int value = 0;
        if (cfgInlineButton != null) {
            value = cfgInlineButton.value;
            VLog.e(TAG, "Button was clicked:" + cfgInlineButton.value);
        } else {
            VLog.e(TAG, "Submit Button was clicked");
        }
        onSubmitButtonClicked(value);
    }

    /**
     * Don't forget to release all the resources unless they actually submitted the user input!
     */
    private void cleanupOnExit() {
        // Only an unsubmitted form releases its resources. configs is null before the form is
        // built, and then there is nothing to release.
        if (!this.wasSubmitted) {
            if (this.configs != null) {
                VLog.e(TAG, "Cleaning up resources");

                for (int i = 0; i < this.configs.size(); i++) {
                    Configuration config = this.configs.get(i);
                    config.cleanupResources();
                }
            }
        }
    }

    /**
     * Looks up the stored payload with the given name and extracts its fields.
     */
    public class GetIncludedFieldsTask extends TelvetixAsyncTask<Void, Void, List<Map<String, String>>> {
        private String payloadName;
        private int statusCode;
        private List<TelvetixError> errors;
        private Throwable exception;
        private int recordsReturned;
        private JsonArray fields;
        private String errorMessage;

        GetIncludedFieldsTask(Telvetix telvetix, String payloadName) {
            super(telvetix);

            this.payloadName = payloadName;
        }

        @Override
        protected void doRequest(Telvetix telvetix, BaseResponseHandler handler) {
            VLog.e(TAG, "GetIncludedFields: payloadName=" + this.payloadName);
            JsonObject whereClause = new JsonObject();
            whereClause.addProperty("name", this.payloadName);
            telvetix.select("ArsRCSPayload", null, whereClause, null, handler);
        }

        @Override
        protected List<Map<String, String>> prepareResult(BaseResponseHandler handler)
        {
            // The returned list is always empty; only the fields set below carry the outcome.
            ArrayList<Map<String, String>> result = Lists.newArrayList();
            this.statusCode = handler.getStatusCode();
            this.recordsReturned = -1;   // no count unless the reply has a body
            this.fields = null;
            // A reply with a body sets the record count. Only an exact single match is searched
            // for a fields array, found under the record's "payload" object.
            if (handler.getBody() != null) {
                this.recordsReturned = handler.getBodyAsList().size();
                if (this.recordsReturned == 1) {
                    // The fields array is inside the record's payload
                    JsonObject record = (JsonObject)handler.getBodyAsList().get(0);
                    JsonElement payloadElement = record.get("payload");
                    if (payloadElement.isJsonObject()) {
                        JsonObject payloadObject = payloadElement.getAsJsonObject();
                        if (payloadObject.has("fields")) {
                            JsonElement fieldsElement = payloadObject.get("fields");
                            if (fieldsElement.isJsonArray()) {
                                this.fields = fieldsElement.getAsJsonArray();
                            }
                        }
                    }
                }
            } else if (handler.hasErrors()) {
                this.errors = handler.getErrors();
                this.errorMessage = this.errors.toString();
            } else if (handler.hasException()) {
                this.exception = handler.getException();
                this.errorMessage = this.exception.getMessage();
            }

            return result;
        }

        @Override
        protected void onPostExecute(List<Map<String, String>> result) {
            // Passes the collected outcome to the activity, which either builds the form or ends
            // with a message.
            onGetIncludedCompleted(this.recordsReturned, this.payloadName, fields, this.statusCode, this.errorMessage, this.errors, this.exception);
        }
    }
    private void onGetIncludedCompleted(int recordsReturned, String payloadName, JsonArray fields, int statusCode, String errorMessage, List<TelvetixError> errors, Throwable exception)
    {
        TelvetixApplication app = (TelvetixApplication)getApplication();

        // A non-null fields array builds the form. Otherwise the record count picks the message: 0
        // means not found, 1 means the record has no usable fields, and more than 1 shows the
        // count. A failed reply has no count; its status code picks the message.
        if (fields != null) {
            this.fields = fields;
            this.completeInitialization();
        } else {
            if (recordsReturned == 0) {
                new AlertDialog.Builder(MultiFormActivity.this)
                        .setMessage(String.format(this.getString(R.string.bad_not_found), payloadName))
                        .setCancelable(false)
                        .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();   // abort completely since we have nothing else
                            }
                        })
                        .show();
            } else if (recordsReturned == 1) {
                new AlertDialog.Builder(MultiFormActivity.this)
                        .setMessage(this.getString(R.string.bad_indirect))
                        .setCancelable(false)
                        .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();   // abort completely since we have nothing else
                            }
                        })
                        .show();
            } else if (recordsReturned > 1) {
                new AlertDialog.Builder(MultiFormActivity.this)
                        .setMessage(String.format(this.getString(R.string.bad_indirect_count), recordsReturned))
                        .setCancelable(false)
                        .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();   // abort completely since we have nothing else
                            }
                        })
                        .show();
            } else if (statusCode == 401) {
                // If it was a 401 then the access token we have is old.  Close everything and give them a new
                // one
                VLog.e(TAG, "onGetIncludedCompleted: Old access token invalid; force login");
                this.setResult(RESULT_FORCE_LOGIN, new Intent());
                this.finish();
            } else {
                // Any other failure shows errorMessage, which is null when the reply had neither
                // errors nor an exception.
                onServerError(String.format(this.getString(R.string.indirect_invalid), errorMessage));
            }
        }
    }

    /**
     * Something that was invalid was sent. Abort the current operation.
     */
    public void onServerError(String errorMessage) {
        AlertDialog.Builder builder = new AlertDialog.Builder(MultiFormActivity.this);
        builder.setMessage(errorMessage);
        builder.setCancelable(false);
        builder.setPositiveButton(this.getString(R.string.button_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MultiFormActivity.this.finish();
            }
        });
        builder.show();
    }

}
