/*
 * Shows one numeric or text input element of a form, as a slider, a single-line text field or a
 * multiline field, chosen from the element's type and "flavor". The Configuration turns the JSON
 * settings into bounds, units and a normalised default string. onCreateView shows only the chosen
 * widget and fills it. validate and addResponse then read the live widget back through the
 * fragment the Configuration points to. Edits in the text fields set wasModified and clear the
 * error flag, so an earlier error goes away once the user types.
 */
package io.telvetix.rcs.elements;

import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.telvetix.rcs.R;
import io.telvetix.rcs.TelvetixApplication;
import io.telvetix.rcs.views.NumericSlider;

public class InputFragment extends GenericFragment {
    /**
     * Holds the settings of one input element and also checks its value and writes it into the
     * response object.
     */
    public static class Configuration extends GenericFragment.TextViewConfiguration {
        public boolean isSlider;
        public boolean isMultiline;
        public double minValue;
        public double maxValue;
        /**
         * The default, kept as text in a form that parseInt or parseDouble can read back when
         * onCreateView fills the slider or field; it stays null when the JSON has no primitive
         * "default".
         */
        public String defaultValueAsString;
        public String units;

        public Configuration(JsonObject c) {
            super(c);

            minValue = TelvetixApplication.getDouble(c, "minValue", 0);
            maxValue = TelvetixApplication.getDouble(c, "maxValue", 100);

            JsonElement defaultElement = c.get("default");
            if (defaultElement != null && defaultElement.isJsonPrimitive()) {
                // Nulled first so the field reads as having no default unless a case below sets
                // it.
                defaultValueAsString = null; // assume the worst
                switch (this.type) {
                    case "inputInteger":
                        // The default is written back with Integer.toString so onCreateView can
                        // parse it with Integer.parseInt; the fallback is minValue rounded down,
                        // e.g. minValue 2.7 gives "2".
                        defaultValueAsString = Integer.toString(TelvetixApplication.getInt(c, "default", (int) Math.floor(minValue)));
                        break;
                    case "inputReal":
                        // Double.toString always writes a decimal form, e.g. a default of 3
                        // becomes "3.0", which Double.parseDouble reads back later.
                        defaultValueAsString = Double.toString(TelvetixApplication.getDouble(c, "default", minValue));
                        break;
                    case "inputMultiline":
                        defaultValueAsString = defaultElement.getAsString();
                        break;
                    default:
                        defaultValueAsString = defaultElement.getAsString();
                        break;
                }
            }

            // Only type "inputMultiline" gets the multiline field, with or without a default.
            isMultiline = "inputMultiline".equals(type);
            units = TelvetixApplication.getString(c, "units", null);


            // Only integer and real inputs can be sliders, and only when "flavor" is "slider";
            // every other type keeps isSlider false.
            switch (type) {
                case "inputInteger":
                case "inputReal":
                    if (("slider").equals((TelvetixApplication.getString(c, "flavor", "text")))) {
                        isSlider = true;
                    }
                    break;
            }
        }

        /**
         * Returns null when the value is acceptable, otherwise a message to show the user. Only
         * the single-line text field is checked here: sliders are bounded by the widget itself,
         * and multiline text is always accepted.
         */
        public String validate() {
            Resources resources = fragment.getResources();
            InputFragment inFrag = (InputFragment) fragment;
            if (!isSlider && !isMultiline) {
                EditText et = (EditText) inFrag.v.findViewById(R.id.textInput);
                String s = et.getText().toString().trim();
                // The text is trimmed first, so a field holding only spaces counts as blank.
                if (s.length() == 0) {
                    // If it isn't optional and is blank, reject it.
                    if (!isOptional) {
                        return resources.getString(R.string.inputtext_not_optional);
                    }
                } else {
                    switch (type) {
                        case "inputInteger":
                            // Make sure it looks like an integer and is in range.
                            try {
                                // Parsing fails for text such as "12.5" or "abc" and returns the
                                // bad-integer message; a parsed value outside the bounds, e.g.
                                // "150" with bounds 0 and 100, returns the range message instead.
                                double d = Integer.parseInt(s);
                                if (d < minValue || d > maxValue) {
                                    return resources.getString(R.string.val_bad_integer_range, s,
                                            (int) Math.floor(minValue), (int) Math.floor(maxValue));
                                }
                            } catch (Exception e) {
                                return resources.getString(R.string.val_bad_integer, s);
                            }
                            break;
                        case "inputReal":
                            try {
                                // Same two-step check for real numbers: unparsable text gives
                                // val_bad_number, a number outside [minValue, maxValue] gives the
                                // range message.
                                double d = Double.parseDouble(s);
                                if (d < minValue || d > maxValue) {
                                    return resources.getString(R.string.val_bad_double_range, s, minValue,
                                            maxValue);
                                }
                            } catch (Exception e) {
                                return resources.getString(R.string.val_bad_number, s);
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
            return null;
        }

        @Override
        public void addResponse(JsonObject jo) {
            InputFragment inFrag = (InputFragment) fragment;

            if (isSlider) {
                double d = ((NumericSlider) inFrag.v.findViewById(R.id.slider)).getValue();
                switch (type) {
                    case "inputInteger":
                        // Math.round turns the slider position into a whole number, e.g. 4.5
                        // becomes 5 and 4.49 becomes 4.
                        long l = Math.round(d);
                        jo.addProperty(id, l);
                        break;
                    case "inputReal":
                        jo.addProperty(id, d);
                        break;
                    default:
                        break;
                }
            } else if (isMultiline) {
                EditText et = (EditText) inFrag.v.findViewById(R.id.mlTextInput);
                String s = et.getText().toString().trim();
                if (s.length() == 0) {
                    // A blank field is sent as an explicit JSON null under the id, so the key is
                    // present even when nothing was entered.
                    jo.add(id, null);
                } else {
                    jo.addProperty(id, s);
                }
            } else {
                EditText et = (EditText) inFrag.v.findViewById(R.id.textInput);
                String s = et.getText().toString().trim();
                if (s.length() == 0) {
                    jo.add(id, null);
                } else {
                    switch (type) {
                        case "inputInteger":
                            // The parse only succeeds for text that validate accepts, so this
                            // relies on validate having passed for integer and real inputs.
                            Integer i = Integer.parseInt(s);
                            jo.addProperty(id, i);
                            break;
                        case "inputReal":
                            Double d = Double.parseDouble(s);
                            jo.addProperty(id, d);
                            break;
                        default:
                            jo.addProperty(id, s);
                            break;
                    }
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // All three widgets are in the one layout; the branches below hide the two that are not
        // used.
        v = inflater.inflate(R.layout.fragment_input, null);
        Configuration c = (Configuration) config;

        TextView labelTextView = (TextView) v.findViewById(R.id.label);
        NumericSlider slider = (NumericSlider) v.findViewById(R.id.slider);
        LinearLayout nonSlider = (LinearLayout) v.findViewById(R.id.nonSlider);
        EditText editText = (EditText) v.findViewById(R.id.textInput);
        EditText mlEditText = (EditText) v.findViewById(R.id.mlTextInput);
        TextView units = (TextView) v.findViewById(R.id.units);

        // The widgets get separate AIDs, with "slider" and "multiline" as extra arguments, so each
        // can be told apart even though only one is visible.
        c.setAID(editText);
        c.setAID(slider, "slider");
        c.setAID(mlEditText, "multiline");


        if (c.label != null && c.label.length() > 0) {
            setTextViewProperties(labelTextView, c);
            labelTextView.setText(c.label);
        } else {
            labelTextView.setVisibility(View.GONE);
        }

        if (c.isSlider) {
            nonSlider.setVisibility(View.GONE);
            mlEditText.setVisibility(View.GONE);
            slider.setUnits(c.units);
            // In integer mode the slider is told to work in whole numbers, matching the rounding
            // done in addResponse.
            slider.setInteger(c.type.equals("inputInteger"));
            slider.setMinValue(c.minValue);
            slider.setMaxValue(c.maxValue);
            setTextViewProperties(slider.getSeekBarTextView(), c);
            // The default string was written by the constructor with the matching toString call,
            // so the parse here matches its format; with no default the slider starts at minValue.
            if (c.defaultValueAsString != null) {
                if (c.type.equals("inputInteger")) {
                    slider.setValue(Integer.parseInt(c.defaultValueAsString));
                } else {
                    slider.setValue(Double.parseDouble(c.defaultValueAsString));
                }
            } else {
                slider.setValue(c.minValue);
            }
        } else {
            if (c.isMultiline) {
                slider.setVisibility(View.GONE);
                nonSlider.setVisibility(View.GONE);
                if (c.placeholder != null) {
                    mlEditText.setHint(c.placeholder);
                }
                if (c.defaultValueAsString != null) {
                    mlEditText.setText(c.defaultValueAsString);
                } else {
                    mlEditText.setText("");
                }
                mlEditText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence text, int iStart, int iBefore, int iCount) {
                    }

                    @Override
                    public void onTextChanged(CharSequence text, int iStart, int iBefore, int iCount) {
                        Configuration config = (Configuration) InputFragment.this.config;
                        // Any edit marks the element as modified and clears a previously shown
                        // error, before validate runs again.
                        config.wasModified = true;
                        config.clearErrorFlag();
                    }

                    @Override
                    public void afterTextChanged(Editable text) {
                    }
                });
            } else {
                slider.setVisibility(View.GONE);
                mlEditText.setVisibility(View.GONE);
                // Plain text unless the type is numeric; integers allow a sign, reals allow a sign
                // and a decimal point, which limits the keyboard but not pasted text, so validate
                // still checks.
                int editTextmode = InputType.TYPE_CLASS_TEXT;
                switch (c.type) {
                    case "inputInteger":
                        editTextmode = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED;
                        break;
                    case "inputReal":
                        editTextmode = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED;
                        break;
                    default:
                        break;
                }
                editText.setInputType(editTextmode);
                if (c.placeholder != null) {
                    editText.setHint(c.placeholder);
                }
                if (c.defaultValueAsString != null) {
                    editText.setText(c.defaultValueAsString);
                } else {
                    editText.setText("");
                }

                // The units label is only shown beside the single-line field; for sliders the
                // units are passed to the slider itself.
                if (c.units != null && c.units.length() > 0) {
                    units.setText(c.units);
                } else {
                    units.setVisibility(View.GONE);
                }

                editText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence text, int iStart, int iBefore, int iCount) {
                    }

                    @Override
                    public void onTextChanged(CharSequence text, int iStart, int iBefore, int iCount) {
                        Configuration config = (Configuration) InputFragment.this.config;
                        config.wasModified = true;
                        config.clearErrorFlag();
                    }

                    @Override
                    public void afterTextChanged(Editable text) {
                    }
                });
            }
        }

        return v;
    }
}
