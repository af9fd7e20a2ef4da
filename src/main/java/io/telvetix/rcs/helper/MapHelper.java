/*
 * Launches the map screen with a location, markers and display options packed into a Bundle, and
 * converts JSON location objects into GenericLatLng values. showMap starts the map activity for a
 * result. It goes through the fragment when one was given and through the activity otherwise, so
 * the result returns to whichever one started it, under REQUEST_EDIT_MAP. getLatLngFromJson is
 * static and needs no instance; it accepts either a latitude/longitude object or a GeoJSON Point
 * and returns null for anything else.
 */
package io.telvetix.rcs.helper;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.telvetix.rcs.TelvetixApplication;
import io.telvetix.rcs.TelvetixMode;
import io.telvetix.rcs.misc.GenericLatLng;

import java.util.ArrayList;

/**
 * Handle showing the map and getting markers back
 */
public class MapHelper {

    private final static String TAG = "MapHelper";

    /**
     * Bundle keys shared with the map activity, which must read the extras under these same names.
     */
    public static final String OPERATION = "operation";
    public static final String LOCATION = "location";
    public static final String CLICKEDLOCATION="clickedLocation";
    public static final String MARKERS = "markers";
    public static final String MARKERLABELS = "markerLabels";
    public static final String MARKERCOLORS = "markerColors";
    public static final String MAPFLAVOR = "mapFlavor";
    public static final String COLLECTLOCATION = "collectLocation";
    public static final String MINMAPWIDTH = "minMapWidth";

    /**
     * Map request codes are in the 4000s, MarkupHelper uses 5001–5005 and VideoHelper 6001–6003,
     * so a host receiving results for several helpers can tell them apart by code.
     */
    public static final int REQUEST_EDIT_MAP = 4001;
    public static final int REQUEST_SHOW_MAP = 4002;

    private Activity ctx;
    private Fragment fragment;

    public MapHelper(Activity ctx) {
        this.ctx = ctx;
        this.fragment = null;
    }

    /**
     * The activity is taken from the fragment once, here, so the fragment must already be
     * attached; getActivity returns null before that.
     */
    public MapHelper(Fragment fragment) {
        this.ctx = fragment.getActivity();
        this.fragment = fragment;
    }

    public void showMap(GenericLatLng location, GenericLatLng clickedLocation, ArrayList<GenericLatLng> markers,
                        ArrayList<String> markerLabels, ArrayList<String> markerColors,
                        String mapFlavor, double minMapWidth, boolean collectLocation) {
        Intent mapIntent = TelvetixMode.getMapIntent(ctx);
        Bundle b = new Bundle();
        // OPERATION is always REQUEST_EDIT_MAP here, matching the request code passed to
        // startActivityForResult below.
        b.putInt(OPERATION, REQUEST_EDIT_MAP);
        b.putParcelable(LOCATION, location);
        b.putParcelable(CLICKEDLOCATION, clickedLocation);
        b.putSerializable(MARKERS, markers);
        b.putSerializable(MARKERLABELS, markerLabels);
        b.putSerializable(MARKERCOLORS, markerColors);
        b.putSerializable(MAPFLAVOR, mapFlavor);
        // The primitive double is autoboxed to a Double so it can be stored as a Serializable
        // extra.
        b.putSerializable(MINMAPWIDTH, minMapWidth);
        b.putBoolean(COLLECTLOCATION, collectLocation);
        mapIntent.putExtras(b);
        // Starting through the fragment routes the result to the fragment's onActivityResult
        // rather than the activity's.
        if (fragment != null) {
            fragment.startActivityForResult(mapIntent, REQUEST_EDIT_MAP);
        } else {
            ctx.startActivityForResult(mapIntent, REQUEST_EDIT_MAP);
        }
    }

    /**
     * Pull apart a JsonObject to get coordinates and make a GenericLatLng. The JsonObject is expected to
     * be either
     *  { "longitude" : double, "latitude" : double }
     * or
     *  { "type": "Point", "coordinates" : [ double long, double lat ] }
     *
     * @param loc JsonObject with location
     * @return the location, or null if none could be read
     */
    public static GenericLatLng getLatLngFromJson(JsonObject loc) {
        if (loc == null) return null;
        // Both old-style keys must be present for this branch; an object with only one of them
        // falls through to the GeoJSON check and then to null.
        if (loc.has("longitude") && loc.has("latitude")) {
            // Old style
            double longVal = TelvetixApplication.getDouble(loc, "longitude", 0);
            double latVal = TelvetixApplication.getDouble(loc, "latitude", 0);
            return new GenericLatLng(latVal, longVal);
        } else if (loc.has("type") && loc.has("coordinates")) {
            String type = TelvetixApplication.getString(loc, "type", null);
            // Any type other than "Point" falls through to the null return.
            if ("Point".equals(type)) {
                // We have GeoJSON
                JsonArray a = loc.getAsJsonArray("coordinates");
                // GeoJSON puts longitude first, so [-122.4, 37.8] gives latitude 37.8 and
                // longitude -122.4. An array of any other length, such as one with a third
                // altitude value, yields null.
                if (a.size() == 2) {
                    JsonElement ellong = a.get(0);
                    JsonElement ellat = a.get(1);
                    double longVal = ellong.getAsDouble();
                    double latVal = ellat.getAsDouble();
                    return new GenericLatLng(latVal, longVal);
                }
            }
        }
        return null;
    }
}
