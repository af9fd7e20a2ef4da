/*
 * Turns JSON field descriptions into form-field configurations, pairs each with the fragment that
 * displays it, and gives those fragments shared styling and alert helpers. createFromJSON walks
 * the field array and builds one Configuration per recognised type. It links a config and its
 * fragment both ways and returns the list in array order, while also appending the configs that
 * have no fragment to the caller's list. When Android re-creates a fragment, onCreateView rebuilds
 * its config from the JSON that onSaveInstanceState stored and passes it back to the hosting
 * MultiFormActivity. Subclasses call super.onCreateView first, then inflate their own view and use
 * setTextViewProperties and the button helpers; each config's addResponse later writes the field's
 * answer under its id.
 */
package io.telvetix.rcs.elements;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.telvetix.rcs.MultiFormActivity;
import io.telvetix.rcs.R;
import io.telvetix.rcs.TelvetixApplication;
import io.telvetix.rcs.misc.VLog;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;

public abstract class GenericFragment extends Fragment {
    /**
     * Drawable that strokes a red rectangle four pixels wide around its bounds; showErrorFlag sets
     * it as a field's background to mark that field.
     */
    public static class ErrorBorder extends Drawable {
        Paint paint;
        public ErrorBorder()
        {
            paint = new Paint();
            paint.setColor(Color.RED);
            paint.setStrokeWidth(4);
            paint.setStyle(Paint.Style.STROKE);
        }

        /**
         * draw strokes whichever rectangle was last passed to onBoundsChange, which the view
         * supplies when the drawable becomes its background.
         */
        Rect bounds_rect;
        @Override
        public void onBoundsChange(Rect bounds) {
            bounds_rect = bounds;
        }

        @Override
        public void draw(Canvas canvas)
        {
            canvas.drawRect(bounds_rect, paint);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.UNKNOWN;
        }

        /**
         * Alpha and color filters are ignored, so the border always draws with the opaque red
         * paint.
         */
        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter cf) {
        }
    }

    /**
     * Settings of one form field parsed from its JSON object, plus a link to the fragment that
     * displays it; each concrete field type supplies addResponse.
     */
    public abstract static class Configuration {
        public GenericFragment fragment;
        /**
         * Static counter shared by every configuration in the process, so generated ids stay
         * distinct across forms; for example, two checkbox fields without ids become
         * "checkbox_MISSING_1" and "checkbox_MISSING_2".
         */
        private static int idHighwaterMark;
        /**
         * Builds a placeholder with no JSON behind it; id, type and the other strings stay null.
         */
        public Configuration() {
            this.isDummy = true;
        }
        /**
         * Missing keys give null strings and a false optional flag; the camera and audio flags
         * start false here.
         */
        public Configuration(JsonObject jObj) {
            this.originalJsonObject = jObj;
            this.isDummy = false;
            this.type = TelvetixApplication.getString(jObj, "type", null);
            this.id = TelvetixApplication.getString(jObj, "id", null);
            this.label = TelvetixApplication.getString(jObj, "label", null);
            this.placeholder = TelvetixApplication.getString(jObj, "placeholder", null);
            this.isCameraRequired = false;
            this.isAudioRequired = false;
            this.isOptional = TelvetixApplication.getBoolean(jObj, "optional", false);
            if (this.id == null || this.id.length() == 0) {
                // Generate a unique placeholder id when none was given
                ++idHighwaterMark;
                // A missing type is concatenated as "null", giving ids such as "null_MISSING_3".
                this.id = this.type + "_MISSING_" + idHighwaterMark;
            } else {
                // Stays false for generated ids, so callers can tell a real id from a placeholder
                // one.
                idWasSpecified = true;
            }
        }
        /**
         * Adds this field's answer to the response object, keyed by id.
         */
        public abstract void addResponse(JsonObject jObj);
        /**
         * The base check reports nothing (null); field types with rules can override it to return
         * a message.
         */
        public String validate() { return null; }
        /**
         * By default there is nothing to release, so it reports false.
         */
        public boolean cleanupResources() { return false; }
        /**
         * Sets the accessibility content description to the id, or to id plus "-" plus suffix; for
         * example id "name" with suffix "clear" gives "name-clear". Nothing is set when the view
         * is null or the id is null or empty.
         */
        public void setAID(View view, String suffix) {
            if (view != null) {
                if (id != null && id.length() > 0) {
                    if (suffix != null) {
                        view.setContentDescription(id + "-" + suffix);
                    } else {
                        view.setContentDescription(id);
                    }
                }

            }
        }
        public void setAID(View view) {
            setAID(view, null);
        }
        /**
         * Does nothing until the fragment exists and has created its root view.
         */
        public void showErrorFlag() {
            if (fragment != null) {
                View v = fragment.getView();
                if (v != null) {
                    v.setBackground(new ErrorBorder());
                }
            }
        }
        /**
         * Setting the background to null also removes any background the root view had before the
         * border.
         */
        public void clearErrorFlag() {
            if (fragment != null) {
                View v = fragment.getView();
                if (v != null) {
                    v.setBackground(null);
                }
            }
        }
        /**
         * True only for configurations built with the no-argument constructor.
         */
        public boolean isDummy;
        /**
         * Kept so that onSaveInstanceState can store the exact field definition and onCreateView
         * can rebuild the same config from it.
         */
        public JsonObject originalJsonObject;
        public String type;
        public String id;
        public String label;
        public String placeholder;
        public boolean isCameraRequired;
        public boolean isAudioRequired;
        public boolean isOptional;
        public boolean wasModified;
        public boolean idWasSpecified;
    }

    /**
     * Placeholder used when a restored field has an unknown type; it adds nothing to the response.
     */
    public static class DummyConfiguration extends Configuration {
        public void addResponse(JsonObject jObj) {}
    }

    /**
     * Adds label styling for setTextViewProperties. The defaults are size 14, style "plain", align
     * "center" and color "#888888".
     */
    public static class TextViewConfiguration extends Configuration {
        public TextViewConfiguration(JsonObject jObj) {
            super(jObj);
            this.size = TelvetixApplication.getInt(jObj, "size", defaultLabelTextSize);
            this.style = TelvetixApplication.getString(jObj, "style", "plain");
            this.align = TelvetixApplication.getString(jObj, "align", "center");
            this.color = TelvetixApplication.getString(jObj, "color", "#888888");
        }

        public void addResponse(JsonObject responseObj) {
            // Text is display-only, so the response lists the id with a JSON null value.
            responseObj.addProperty(this.id, (String)null);
        }
        public int size;
        public String style;
        public String align;
        public String color;
    }

    /**
     * Has no fragment of its own; createFromJSON appends it to fragConfigs, and it writes nothing
     * to the response.
     */
    public static class FooterButtonConfiguration extends Configuration {
        public FooterButtonConfiguration(JsonObject jObj) {
            super(jObj);
            this.value = TelvetixApplication.getInt(jObj, "value", 0);
            this.buttonLabel = TelvetixApplication.getString(jObj, "buttonLabel", "*Not Specified*");
        }

        public void addResponse(JsonObject jObj) {}

        public int value;
        public String buttonLabel;
    }

    public static class CurrentLocationConfiguration extends Configuration {
        public CurrentLocationConfiguration(JsonObject jObj) {
            super(jObj);
        }

        /**
         * The location is read when the response is built, not when the form is shown. With no fix
         * the field is JSON null; otherwise it is an object holding longitude and latitude as
         * numbers.
         */
        public void addResponse(JsonObject jObj) {
            Location curLoc = TelvetixApplication.INSTANCE.getCurrentLocation();
            if (curLoc == null) {
                jObj.add(this.id, JsonNull.INSTANCE);
            } else {
                JsonObject subObj = new JsonObject();
                subObj.addProperty("longitude", curLoc.getLongitude());
                subObj.addProperty("latitude", curLoc.getLatitude());
                jObj.add(this.id, subObj);
            }
        }
    }

    public static class CurrentDateTimeConfiguration extends Configuration {
        public CurrentDateTimeConfiguration(JsonObject jObj) {
            super(jObj);
        }

        /**
         * The timestamp is taken when the response is built, in ISO 8601 form with milliseconds
         * and the zone offset.
         */
        public void addResponse(JsonObject jObj) {
            DateTime now = new DateTime();
            String nowStr = ISODateTimeFormat.dateTime().print(now);
            jObj.addProperty(this.id, nowStr);
        }
    }

    /**
     * Only rebuilds the configuration when the framework restores a fragment, and it always
     * returns null; subclasses must call it before they use config. On first creation, config was
     * already set by createFromJSON.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            VLog.e(TAG, "onCreateView - RESTORE STATE " + this.getClass().getName());
            // The key must match the one written in onSaveInstanceState.
            String json = savedInstanceState.getString("jsonObjectAsString");
            JsonParser parser = new JsonParser();
            JsonObject jObj = (JsonObject)parser.parse(json);
            String type = TelvetixApplication.getString(jObj, "type", null);
            // Same type-to-config mapping as in createFromJSON, so a new field type must be added
            // to both switches. Here an unknown type falls back to DummyConfiguration, so config
            // is never left null.
            switch (type) {
                case "text":
                    this.config = new TextFragment.Configuration(jObj);
                    break;
                case "sectionLabel":
                    this.config = new SectionLabelFragment.Configuration(jObj);
                    break;
                case "checkbox":
                    this.config = new CheckboxFragment.Configuration(jObj);
                    break;
                case "inlineButton":
                    this.config = new InlineButtonFragment.Configuration(jObj);
                    break;
                case "droplist":
                    this.config = new DroplistFragment.Configuration(jObj);
                    break;
                case "radioButtons":
                    this.config = new RadioButtonFragment.Configuration(jObj);
                    break;
                case "buttonCluster":
                    this.config = new ButtonClusterFragment.Configuration(jObj);
                    break;
                case "inputString":
                case "inputInteger":
                case "inputReal":
                case "inputMultiline":
                    this.config = new InputFragment.Configuration(jObj);
                    break;
                case "footerButton":
                    this.config = new FooterButtonConfiguration(jObj);
                    break;
                case "currentLocation":
                    this.config = new CurrentLocationConfiguration(jObj);
                    break;
                case "currentDateTime":
                    this.config = new CurrentDateTimeConfiguration(jObj);
                    break;
                case "map":
                    this.config = new MapFragment.Configuration(jObj);
                    break;
                case "image":
                    this.config = new ImageFragment.Configuration(jObj);
                    break;
                case "dashboard":
                    this.config = new DashboardFragment.Configuration(jObj);
                    break;
                case "document":
                    this.config = new DocumentFragment.Configuration(jObj);
                    break;
                case "barcode":
                    this.config = new BarCodeFragment.Configuration(jObj);
                    break;
                case "datetime":
                    this.config = new DateTimeFragment.Configuration(jObj);
                    break;
                case "date":
                    this.config = new DateTimeFragment.Configuration(jObj);
                    ((DateTimeFragment.Configuration)this.config).isDateOnly = true;
                    break;
                case "camera":
                    this.config = new CameraFragment.Configuration(jObj);
                    break;
                case "markupImage":
                    this.config = new MarkupFragment.Configuration(jObj);
                    break;
                case "audio":
                    this.config = new AudioFragment.Configuration(jObj);
                    break;
                case "video":
                    this.config = new VideoFragment.Configuration(jObj);
                    break;
                default:
                    VLog.e(TAG, "Unknown fragment type " + type);
                    this.config = new DummyConfiguration();
                    break;
            }
            if (this.config != null) {
                this.config.fragment = this;
                // The cast assumes the hosting activity is a MultiFormActivity; that activity
                // takes the rebuilt config back into its own list.
                MultiFormActivity activity = (MultiFormActivity)this.getActivity();
                activity.onRestoreAddConfig(this.config);
            }
        }
        return null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the field definition is stored; restoring rebuilds the config from it rather than
        // from a live object.
        outState.putString("jsonObjectAsString", this.config.originalJsonObject.toString());
    }

    /**
     * Builds configurations in array order. An element whose type is unknown is dropped, and so is
     * a later element that reuses an id already seen. Configs with no fragment (footerButton,
     * currentLocation, currentDateTime) also go into fragConfigs, which is appended to and never
     * cleared.
     */
    public static List<Configuration> createFromJSON(JsonArray jArray, List<Configuration> fragConfigs) {
        List<Configuration> configs = new ArrayList<>();
        Map<String, Configuration> idLookup = new Hashtable<>();
        int arraySize = jArray.size();
        for (int i = 0; i < arraySize; ++i) {
            // Each array element is cast to an object, so every entry must be a JSON object.
            JsonObject jObj = (JsonObject)jArray.get(i);
            Configuration config = null;
            String type = TelvetixApplication.getString(jObj, "type", null);
            String id = TelvetixApplication.getString(jObj, "id", null);
            // The first element with a given id wins. For example, if two elements use id "name",
            // the second is logged and skipped with no config created.
            if (id != null && idLookup.get(id) != null) {
                VLog.e(TAG, "More than one field is trying to use the id '" + id + "'; it will be ignored.");
                continue;
            }
            // Unlike the restore path, there is no dummy fallback: an unknown type leaves config
            // null, and nothing is added for that element.
            switch (type) {
                case "text":
                    config = new TextFragment.Configuration(jObj);
                    config.fragment = new TextFragment();
                    break;
                case "sectionLabel":
                    config = new SectionLabelFragment.Configuration(jObj);
                    config.fragment = new SectionLabelFragment();
                    break;
                case "checkbox":
                    config = new CheckboxFragment.Configuration(jObj);
                    config.fragment = new CheckboxFragment();
                    break;
                case "inlineButton":
                    config = new InlineButtonFragment.Configuration(jObj);
                    config.fragment = new InlineButtonFragment();
                    break;
                case "droplist":
                    config = new DroplistFragment.Configuration(jObj);
                    config.fragment = new DroplistFragment();
                    break;
                case "radioButtons":
                    config = new RadioButtonFragment.Configuration(jObj);
                    config.fragment = new RadioButtonFragment();
                    break;
                case "buttonCluster":
                    config = new ButtonClusterFragment.Configuration(jObj);
                    config.fragment = new ButtonClusterFragment();
                    break;
                case "inputString":
                case "inputInteger":
                case "inputReal":
                case "inputMultiline":
                    config = new InputFragment.Configuration(jObj);
                    config.fragment = new InputFragment();
                    break;
                case "footerButton":
                    config = new FooterButtonConfiguration(jObj);
                    break;
                case "currentLocation":
                    config = new CurrentLocationConfiguration(jObj);
                    break;
                case "currentDateTime":
                    config = new CurrentDateTimeConfiguration(jObj);
                    break;
                case "image":
                    config = new ImageFragment.Configuration(jObj);
                    config.fragment = new ImageFragment();
                    break;
                case "dashboard":
                    config = new DashboardFragment.Configuration(jObj);
                    config.fragment = new DashboardFragment();
                    break;
                case "document":
                    config = new DocumentFragment.Configuration(jObj);
                    config.fragment = new DocumentFragment();
                    break;
                case "map":
                    config = new MapFragment.Configuration(jObj);
                    config.fragment = new MapFragment();
                    break;
                case "barcode":
                    config = new BarCodeFragment.Configuration(jObj);
                    config.fragment = new BarCodeFragment();
                    break;
                case "datetime":
                    config = new DateTimeFragment.Configuration(jObj);
                    config.fragment = new DateTimeFragment();
                    break;
                case "date":
                    config = new DateTimeFragment.Configuration(jObj);
                    ((DateTimeFragment.Configuration)config).isDateOnly = true;
                    config.fragment = new DateTimeFragment();
                    break;
                case "camera":
                    config = new CameraFragment.Configuration(jObj);
                    config.fragment = new CameraFragment();
                    break;
                case "markupImage":
                    config = new MarkupFragment.Configuration(jObj);
                    config.fragment = new MarkupFragment();
                    break;
                case "audio":
                    config = new AudioFragment.Configuration(jObj);
                    config.fragment = new AudioFragment();
                    break;
                case "video":
                    config = new VideoFragment.Configuration(jObj);
                    config.fragment = new VideoFragment();
                    break;
                default:
                    VLog.e(TAG, "Unknown fragment type " + type);
                    break;
            }
            if (config != null) {
                // Configurations without a fragment are also collected in fragConfigs
                if (config.fragment != null) {
                    // The two-way link lets the fragment's onCreateView read its settings through
                    // this.config.
                    config.fragment.config = config;
                } else {
                    fragConfigs.add(config);
                }
                configs.add(config);
                // Generated ids are recorded as well, under the id stored on the config.
                idLookup.put(config.id, config);
            }
        }
        return configs;
    }

    /**
     * Shows a one-button message for a missing camera app; the button's listener does nothing
     * beyond closing the dialog.
     */
    public static void noCamera(final Activity activity) {
        VLog.e(TAG, "No camera app available");
        final String message = activity.getString(R.string.no_camera);
        // Web clients call this from the bridge thread; the dialog is shown on the UI thread
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(activity)
                        .setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        })
                        .show();
            }
        });
    }

    /**
     * Unlike noCamera, this shows the dialog directly, so the caller must already be on the UI
     * thread.
     */
    public static void noAudio(Activity activity) {
        VLog.e(TAG, "No audio available");
        String message = activity.getString(R.string.no_audio);
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .show();
    }

    /**
     * Same non-cancelable one-button alert as noAudio, using the audio-permission message; it must
     * be called on the UI thread.
     */
    public static void noAudioPermission(Activity activity) {
        VLog.e(TAG, "No audio permission");
        String message = activity.getString(R.string.no_audio_permission);
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .show();
    }

    /**
     * Same alert pattern with the camera-permission message; it shows directly rather than posting
     * to the UI thread.
     */
    public static void noCameraPermission(Activity activity) {
        VLog.e(TAG, "No camera permission");
        String message = activity.getString(R.string.no_cam_permission);
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .show();
    }

    /**
     * Returns black for a null, empty or unparseable string; for example "#888888" gives mid-gray,
     * while "gray-ish" is rejected by Color.parseColor and returns black.
     */
    protected int parseColor(String colorStr) {
        int retval = Color.BLACK;
        if (colorStr != null && colorStr.length() > 0) {
            try {
                retval = Color.parseColor(colorStr);
            } catch (IllegalArgumentException e) {}
        }
        return retval;
    }

    /**
     * Maps style "bold", "italic" and "bold-italic" to typeface styles, and any other style to
     * normal. Align "left" maps to text start, "right" to text end, "center" to center, and
     * anything else to text start. A size of zero or less falls back to 14 dip.
     */
    public void setTextViewProperties(TextView textView, TextViewConfiguration config) {
        int style;
        switch (config.style) {
            case "bold":
                style = Typeface.BOLD;
                break;
            case "italic":
                style = Typeface.ITALIC;
                break;
            case "bold-italic":
                style = Typeface.BOLD_ITALIC;
                break;
            default:
                style = Typeface.NORMAL;
                break;
        }
        // Passes the current typeface so that the font family is kept and only its style changes.
        textView.setTypeface(textView.getTypeface(), style);
        int align;
        switch (config.align) {
            case "left":
                align = View.TEXT_ALIGNMENT_TEXT_START;
                break;
            case "right":
                align = View.TEXT_ALIGNMENT_TEXT_END;
                break;
            case "center":
                align = View.TEXT_ALIGNMENT_CENTER;
                break;
            default:
                align = View.TEXT_ALIGNMENT_TEXT_START;
                break;
        }
        textView.setTextAlignment(align);
        textView.setTextColor(parseColor(config.color));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
                config.size > 0 ? config.size : defaultLabelTextSize);
    }

    /**
     * Black 18 dip centred text on a gray-tinted background. SRC_IN keeps the drawable's shape but
     * replaces its colors with the tint.
     */
    public void setStandardButtonProperties(Button button, String title) {
        button.setText(title);
        button.setTypeface(button.getTypeface(), Typeface.NORMAL);
        button.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        button.setTextColor(parseColor("#000000"));
        button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        Drawable buttonBackground = button.getBackground();
        // The background is assumed to exist; the tint changes the drawable the button already
        // holds.
        buttonBackground.setColorFilter(parseColor("#aaaaaa"), PorterDuff.Mode.SRC_IN);
    }

    /**
     * Enabled buttons get the same colors as setStandardButtonProperties; disabled ones get gray
     * text on a near-white tint, and clicks are turned off as well.
     */
    public void setStandardButtonEnabled(Button button, boolean enabled) {
        // If you change the colors here, consider doing the same in setStandardButtonProperties
        if (enabled) {
            button.setTextColor(parseColor("#000000"));
            Drawable buttonBackground = button.getBackground();
            buttonBackground.setColorFilter(parseColor("#aaaaaa"), PorterDuff.Mode.SRC_IN);
        } else {
            button.setTextColor(parseColor("#aaaaaa"));
            Drawable buttonBackground = button.getBackground();
            buttonBackground.setColorFilter(parseColor("#eeeeee"), PorterDuff.Mode.SRC_IN);
        }
        button.setEnabled(enabled);
    }

    public void setStandardButtonEnabled(ImageButton button, boolean enabled) {
        if (enabled) {
            // 255 is fully opaque; 50 leaves the image at about a fifth of full opacity as the
            // disabled look.
            button.setImageAlpha(255);
        } else {
            button.setImageAlpha(50);
        }
        button.setEnabled(enabled);
    }

    private static final String TAG = "GenericFragment";
    /**
     * Serves both as the JSON default in TextViewConfiguration and as the fallback when a
     * configured size is not positive.
     */
    private static final int defaultLabelTextSize = 14;
    /**
     * Set by createFromJSON before the fragment is shown, or rebuilt by onCreateView on restore.
     */
    public Configuration config;
    /**
     * Root view that subclasses inflate in onCreateView and return, as ImageFragment does.
     */
    protected View v;
}
