/*
 * Shows a list element as rows of radio buttons and reports the chosen item's typed value. Rows
 * are rebuilt on each onCreateView, and both the row and its button map a click back to the item
 * index through their view ids. selectedItemIndex, which is -1 when nothing is chosen, is the
 * single state: setSelectedItemIndex moves the check mark, and the value is kept across
 * recreation. The nested Configuration validates that a choice exists and writes the chosen item's
 * value, or null, into the response.
 */
package io.telvetix.rcs.elements;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.gson.JsonObject;

import io.telvetix.rcs.R;
import io.telvetix.rcs.misc.EnumeratedItem;

public class RadioButtonFragment extends ListFragment {
    /**
     * The index into enumeratedItems of the checked row, or -1 when nothing is selected.
     */
    public int selectedItemIndex = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        if (savedInstanceState != null) {
            selectedItemIndex = savedInstanceState.getInt("selectedItemIndex");
        }
        v = inflater.inflate(R.layout.fragment_radiobutton, null);
        Configuration tvc = (Configuration) config;
        TextView labelView = (TextView) v.findViewById(R.id.label);
        LinearLayout parent = (LinearLayout) v.findViewById(R.id.rgroup);
        // label - don't show if null
        if ((tvc.label != null) && (tvc.label.length() > 0)) {
            setTextViewProperties(labelView, tvc);
            labelView.setText(tvc.label);
        }
        else {
            // no label
            labelView.setVisibility(View.GONE);
        }

        // Clearing the group first means the rows are its only children, in item order, which
        // setSelectedItemIndex depends on when it calls getChildAt(index).
        parent.removeAllViews();

        // create radio buttons
        for (int i = 0; i < tvc.enumeratedItems.size(); i++) {
            // Row views get ids 100+i and their radio buttons 200+i, so a click listener recovers
            // the index by subtracting the base; with i = 2 the row is 102 and the button 202.
            EnumeratedItem item = tvc.enumeratedItems.get(i);

            LinearLayout itemView = (LinearLayout)
                    (inflater.inflate(R.layout.fragment_radiobutton_item, null));
            itemView.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            // List items are numbered 100+
            itemView.setId(100 + i);
            parent.addView(itemView);

            RadioButton radioButton = (RadioButton) itemView.findViewById(R.id.radioButton);

            TextView itemText = (TextView) itemView.findViewById(R.id.text);
            itemText.setText(item.label);

            radioButton.setTag(item);
            // Radio buttons are numbered 200+
            radioButton.setId(200 + i);
            // Accessibility ids are numbered from 1, so the first button gets "1" while its index
            // is 0.
            tvc.setAID(radioButton, Integer.toString(i+1));

            // set listener on linear layout
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int idx = view.getId();
                    // A click on the row and a click on the button both land here, and choosing
                    // the already-selected row does nothing.
                    setSelectedItemIndex(idx - 100);
                }
            });
            // set listener on radio button
            radioButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int idx = view.getId();
                    setSelectedItemIndex(idx - 200);
                }
            });
        }

        // If have selected item, re-set selected item to get state set properly
        if (selectedItemIndex < 0) {
            // With no restored choice, a configured default is selected; a default below 0 leaves
            // all buttons unchecked.
            if (tvc.indexOfDefaultItem >= 0) {
                setSelectedItemIndex(tvc.indexOfDefaultItem);
            }
        }
        else {
            // The setter returns early when the index does not change, so the field is reset to -1
            // first to force the new buttons to be checked; a restored 2 becomes -1 and then 2,
            // checking button 202.
            int save = selectedItemIndex;
            selectedItemIndex = -1;
            setSelectedItemIndex(save);
        }

        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("selectedItemIndex", selectedItemIndex);
    }

    /**
     * The caller must pass -1 or a valid row index, and the view must already be inflated, because
     * v and the row children are used directly.
     */
    public void setSelectedItemIndex(int index) {
        if (index != selectedItemIndex) {
            LinearLayout parent = (LinearLayout) v.findViewById(R.id.rgroup);
            if (selectedItemIndex >= 0) {
                // Unselect previously-selected item - unselect radio button
                LinearLayout tmp = (LinearLayout) parent.getChildAt(selectedItemIndex);
                // The old button is looked up by id inside its row, so only that one is unchecked
                // and the others stay as they are.
                RadioButton rb = (RadioButton) tmp.findViewById(selectedItemIndex + 200);
                rb.setChecked(false);
            }
            if (index >= 0) {
                // Select new item - set radio button
                LinearLayout tmp = (LinearLayout) parent.getChildAt(index);
                RadioButton rb = (RadioButton) tmp.findViewById(index + 200);
                rb.setChecked(true);
            }
            selectedItemIndex = index;
        }
    }

    public static class Configuration extends ListFragment.Configuration {
        public Configuration(JsonObject theObject) {
            super(theObject);
        }

        @Override
        public String validate() {
            String errorMessage = null;
            RadioButtonFragment rbf = (RadioButtonFragment) fragment;
            // A configured default counts as an answer, so only a required list with no default
            // and no choice fails validation.
            if ((indexOfDefaultItem < 0) && (!isOptional) && (rbf.selectedItemIndex < 0)) {
                errorMessage = fragment.getResources().getString(R.string.radiobutton_not_optional);
            }
            return errorMessage;
        }

        @Override
        public void addResponse(JsonObject response) {
            RadioButtonFragment rbf = (RadioButtonFragment) fragment;
            // With no selection, the id is added as JSON null and not left out.
            if (rbf.selectedItemIndex < 0) {
                response.add(id, null);
            }
            else {
                EnumeratedItem selectedItem = enumeratedItems.get(rbf.selectedItemIndex);
                // The JSON type of the value follows the item's valueType; a valueType outside
                // these three cases adds no property.
                switch (selectedItem.valueType) {
                case STRING:
                    response.addProperty(id, selectedItem.stringValue);
                    break;
                case INTEGER:
                    response.addProperty(id, selectedItem.intValue);
                    break;
                case DOUBLE:
                    response.addProperty(id, selectedItem.doubleValue);
                    break;
                }
            }
        }
    }
}
