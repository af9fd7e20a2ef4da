/*
 * Shows a list of labelled options as a flowing cluster of buttons. Pressing one stores its
 * integer value and submits the form at once. Each button's id encodes its option index, and the
 * click handler turns the id back into the option.
 */
package io.telvetix.rcs.elements;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.JsonObject;

import io.telvetix.rcs.MultiFormActivity;
import io.telvetix.rcs.R;
import io.telvetix.rcs.misc.EnumeratedItem;
import io.telvetix.rcs.views.FlowLayout;

public class ButtonClusterFragment extends ListFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        v = inflater.inflate(R.layout.fragment_buttoncluster, null);
        Configuration c = (Configuration) config;
        TextView label = (TextView) v.findViewById(R.id.label);
        FlowLayout flowLayout = (FlowLayout) v.findViewById(R.id.flow);

        if (c.label != null && c.label.length() > 0) {
            setTextViewProperties(label, c);
            label.setText(c.label);
        }  else {
            label.setVisibility(View.GONE);
        }
        // enumeratedItems is the array of options which the user can choose from.
        for (int i = 0; i < c.enumeratedItems.size(); i ++) {
            EnumeratedItem o = c.enumeratedItems.get(i);
            Button opt = new Button(getActivity());
            opt.setText(o.label);
            // The click handler subtracts the same 10000 to find the option. For example, the
            // third option (i = 2) gets id 10002 and maps back to index 2, while its AID suffix is
            // 3.
            opt.setId(i + 10000);  // avoid conflicts
            flowLayout.addView(opt);
            c.setAID(opt, Integer.toString(i + 1));
            opt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ButtonClusterFragment.this.onButtonClicked(v);
                }
            });
        }
        return v;
    }

    public void onButtonClicked(View v) {
        // received from any Button click
        int r = v.getId();
        r -= 10000;
        Configuration c = (Configuration) config;
        EnumeratedItem o = c.enumeratedItems.get(r);
        // The value is stored in the configuration, where addResponse reads it, before the
        // activity's submit handler runs.
        c.value = o.intValue;
        ((MultiFormActivity)getActivity()).onSubmitButtonClicked(o.intValue);
    }

    //-------------------------------------------
    public  static class Configuration extends ListFragment.Configuration {
        public int value;

        public Configuration (JsonObject config) {
            super(config);
            // -1 means no button has been pressed yet.
            value = -1;
        }

        @Override
        public void addResponse(JsonObject response) {
            // Nothing is written when the config gave no id.
            if (idWasSpecified) {
                response.addProperty(id, value);
            }
        }
    }

}
