/*
 * Shows a map element: a caption, a status line and a button that opens a map through MapHelper,
 * where the user may pick a location. The Configuration reads the map centre, an optional default
 * pick, the map type, a minimum width and a list of markers from the element's JSON. The picked
 * location lives in the fragment, survives recreation through the saved state, is refreshed from
 * the map screen's result, and is read by validate and addResponse. Picking, checking and
 * answering all apply only when the element has an id.
 */
package io.telvetix.rcs.elements;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import io.telvetix.rcs.R;
import io.telvetix.rcs.TelvetixApplication;
import io.telvetix.rcs.helper.MapHelper;
import io.telvetix.rcs.misc.GenericLatLng;

import java.util.ArrayList;

public class MapFragment extends GenericFragment {
    public static class Configuration extends GenericFragment.TextViewConfiguration {
        public GenericLatLng location;
        public GenericLatLng defaultClickedLocation;

        /**
         * markers, markerLabels and markerColors are parallel lists: each marker adds one entry to
         * all three, so index i describes the same marker in each.
         */
        public ArrayList<GenericLatLng> markers;
        public ArrayList<String> markerLabels;
        public ArrayList<String> markerColors;

        public double minMapWidth;
        public String mapFlavor;


        public Configuration(JsonObject c) {
            super(c);

            JsonObject loc = c.getAsJsonObject("location");
            location = MapHelper.getLatLngFromJson(loc);

            loc = c.getAsJsonObject("default");
            defaultClickedLocation = MapHelper.getLatLngFromJson(loc);

            // The map type is lowercased, so "Satellite" and "satellite" give the same value.
            mapFlavor = TelvetixApplication.getString(c, "maptype", "standard").toLowerCase();

            minMapWidth = TelvetixApplication.getDouble(c, "minMapWidth", 0);

            markers = new ArrayList<>();
            markerLabels = new ArrayList<>();
            markerColors = new ArrayList<>();

            if (c.has("markers")) {
                JsonArray markerArray = c.getAsJsonArray("markers");
                if (markerArray.size() > 0) {
                    for (int i = 0; i < markerArray.size(); i++) {
                        JsonObject mark = markerArray.get(i).getAsJsonObject();
                        markers.add(MapHelper.getLatLngFromJson(mark));
                        markerLabels.add(TelvetixApplication.getString(mark, "label", ""));
                        markerColors.add(TelvetixApplication.getString(mark, "color", ""));
                    }
                }
            }

        }


        /**
         * Returns an error message only when the element has an id, is not optional, has no
         * default and nothing has been picked; otherwise null.
         */
        public String validate() {
            String errorMsg = null;

            MapFragment frag = (MapFragment) fragment;

            if (idWasSpecified) {
                if (defaultClickedLocation == null && !isOptional && frag.clickedLocation == null) {
                    errorMsg = fragment.getResources().getString(R.string.map_not_optional);
                }
            }
            return errorMsg;
        }

        public void addResponse(JsonObject jo) {
            MapFragment frag = (MapFragment) fragment;

            // Without an id nothing is written; with one, a picked location is sent as an object
            // with "longitude" and "latitude", and no pick is sent as a JSON null.
            if (idWasSpecified) {
                if (frag.clickedLocation != null) {
                    JsonObject value = new JsonObject();
                    value.addProperty("longitude", frag.clickedLocation.longitude);
                    value.addProperty("latitude", frag.clickedLocation.latitude);
                    jo.add(id, value);
                } else {
                    jo.add(id, null);
                }
            }
        }
    }

    /**
     * The location the user has picked, or the default pick until the user picks one.
     */
    private GenericLatLng clickedLocation;

    public MapHelper helper;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        helper = new MapHelper(this);
        // The saved pick is restored before the default is applied below, so after recreation the
        // user's choice is not replaced by the default.
        if (savedInstanceState != null) {
            clickedLocation = savedInstanceState.getParcelable("clickedLocation");
        }
        v = inflater.inflate(R.layout.fragment_map, null);
        Configuration c = (Configuration) config;

        TextView label = (TextView) v.findViewById(R.id.label);
        ImageButton mapEdit = (ImageButton) v.findViewById(R.id.editMap);

        c.setAID(mapEdit);

        if (clickedLocation == null) {
            clickedLocation = c.defaultClickedLocation;
        }

        if (c.label != null && c.label.length() > 0) {
            setTextViewProperties(label, c);
            label.setText(c.label);
        } else {
            label.setVisibility(View.GONE);
        }

        mapEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onEditMapClicked(view);
            }
        });

        // Runs after the layout is inflated because it looks up the status view in it.
        resetStatus();

        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putParcelable("clickedLocation", clickedLocation);
    }

    /**
     * Sets the status line: for an element with an id it shows the placeholder or a select prompt
     * until a location is picked, then its latitude and longitude; for an element without an id a
     * plain view-map prompt.
     */
    public void resetStatus() {
        // Handle display of status field
        Configuration c = (Configuration) config;
        TextView status = (TextView) v.findViewById(R.id.status);
        if (c.idWasSpecified) {
                if (clickedLocation == null) {
                    if (c.placeholder != null) {
                        status.setText(c.placeholder);
                    } else {
                        status.setText(R.string.view_map_select);
                    }
                } else {
                    status.setText(String.format(getString(R.string.map_lat_long), clickedLocation.latitude, clickedLocation.longitude));
                }
        } else {
            status.setText(R.string.view_map);
        }
    }

    public void onEditMapClicked(View v) {
        Configuration c = (Configuration) config;
        // The map screen gets the centre, the current pick, the markers with their parallel label
        // and colour lists, the map type, the minimum width and whether the element has an id.
        helper.showMap(c.location, clickedLocation, c.markers, c.markerLabels, c.markerColors, c.mapFlavor, c.minMapWidth, c.idWasSpecified);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Configuration c = (Configuration) config;
        // Results are taken only for the map request code, only when the map screen returned OK,
        // and only for an element with an id.
        if (requestCode == MapHelper.REQUEST_EDIT_MAP && resultCode == Activity.RESULT_OK && c.idWasSpecified) {
            clickedLocation = data.getParcelableExtra("clickedLocation");
            // The error flag and the status line are only updated when a location actually came
            // back.
            if (clickedLocation != null) {
                c.clearErrorFlag();
                resetStatus();
            }
        }

    }
}
