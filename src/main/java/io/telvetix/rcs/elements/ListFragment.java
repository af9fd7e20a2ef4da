/*
 * Builds the list of choices of a list element from its JSON "values" array and marks the entry
 * that matches "default". Each entry becomes an EnumeratedItem whose value type, integer, double
 * or string, is decided from the JSON. A default only matches an entry of the same value type, and
 * only the first match is flagged.
 */
package io.telvetix.rcs.elements;

import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import io.telvetix.rcs.R;
import io.telvetix.rcs.TelvetixApplication;
import io.telvetix.rcs.misc.EnumeratedItem;

import java.util.ArrayList;
import java.util.List;

public class ListFragment extends GenericFragment {

    public static class Configuration extends GenericFragment.TextViewConfiguration {

        public List<EnumeratedItem> enumeratedItems;
        /**
         * The position of the default entry in the "values" array, or -1 when no entry matched.
         */
        public int indexOfDefaultItem = -1;

        public Configuration(JsonObject c) {
            super(c);

            JsonPrimitive defaultElement = null;
            EnumeratedItem.ValueType defaultValueType = null;
            JsonElement jeInput = c.get("default");
            if (jeInput != null && jeInput.isJsonPrimitive()) {
                defaultElement = jeInput.getAsJsonPrimitive();
                if (defaultElement.isNumber()) {
                    // A numeric default counts as DOUBLE only if its text has a '.', so 3 is
                    // INTEGER and 3.0 is DOUBLE, and neither matches an entry written the other
                    // way.
                    defaultValueType = ((defaultElement.getAsString()).indexOf('.') >= 0) ? EnumeratedItem.ValueType.DOUBLE : EnumeratedItem.ValueType.INTEGER;
                } else {
                    defaultValueType = EnumeratedItem.ValueType.STRING;
                }
            }
            enumeratedItems = new ArrayList<>();
            JsonArray vals = c.getAsJsonArray("values");
            for (int i = 0; i < vals.size(); i++) {
                JsonElement je = vals.get(i);
                EnumeratedItem item;
                if (je.isJsonObject()) {
                    JsonObject valObject = vals.get(i).getAsJsonObject();
                    item = new EnumeratedItem();
                    Context ctx = TelvetixApplication.INSTANCE;
                    // The label falls back to the app's "missing" string resource when the entry
                    // has no "label".
                    item.label = TelvetixApplication.getString(valObject, "label", ctx.getResources().getString(R.string.missing));
                    JsonElement val = valObject.get("value");
                    // An entry whose value is missing or not a primitive is still added, but with
                    // no value type and no default check.
                    if (val != null && val.isJsonPrimitive()) {
                        JsonPrimitive valPrimitive = val.getAsJsonPrimitive();
                        if (valPrimitive.isNumber()) {
                            if (valPrimitive.getAsString().indexOf('.') >= 0) {
                                item.doubleValue = valPrimitive.getAsDouble();
                                item.valueType = EnumeratedItem.ValueType.DOUBLE;
                            } else {
                                item.intValue = valPrimitive.getAsInt();
                                item.valueType = EnumeratedItem.ValueType.INTEGER;
                            }
                        } else {
                            item.stringValue = valPrimitive.getAsString();
                            item.valueType = EnumeratedItem.ValueType.STRING;
                        }
                        // check for default
                        if (indexOfDefaultItem < 0 && defaultElement != null && defaultValueType == item.valueType) {
                            switch (item.valueType) {
                                case INTEGER:
                                    // getAsInt is safe to call here because the default's type was
                                    // found to be INTEGER, so it holds a whole number.
                                    if (item.intValue == defaultElement.getAsInt()) {
                                        item.isDefault = true;
                                        // i counts positions in the JSON array, including entries
                                        // that are neither objects nor primitives and were
                                        // skipped.
                                        indexOfDefaultItem = i;
                                    }
                                    break;
                                case DOUBLE:
                                    if (item.doubleValue == defaultElement.getAsDouble()) {
                                        item.isDefault = true;
                                        indexOfDefaultItem = i;
                                    }
                                    break;
                                case STRING:
                                    if (item.stringValue.equals(defaultElement.getAsString())) {
                                        item.isDefault = true;
                                        indexOfDefaultItem = i;
                                    }
                                    break;
                            }
                        }
                    }
                    enumeratedItems.add(item);
                } else if (je.isJsonPrimitive()) {
                    String str = je.getAsString();
                    item = new EnumeratedItem();
                    item.valueType = EnumeratedItem.ValueType.STRING;
                    item.label = str;
                    item.stringValue = str;
                    // check for default.
                    if (indexOfDefaultItem < 0 && defaultElement != null && item.stringValue.equals(defaultElement.getAsString())) {
                        item.isDefault = true;
                        indexOfDefaultItem = i;
                    }
                    enumeratedItems.add(item);
                }
            }
        }

    }
}
