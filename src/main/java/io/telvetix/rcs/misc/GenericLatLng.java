/*
 * A latitude/longitude pair of doubles that can be passed through an Android Parcel.
 */
package io.telvetix.rcs.misc;

import android.os.Parcel;
import android.os.Parcelable;

public class GenericLatLng implements Parcelable {
    public double latitude;
    public double longitude;

    public GenericLatLng(double lat, double lng) {
        longitude = lng;
        latitude = lat;
    }
    /**
     * Reads longitude before latitude, matching the write order in writeToParcel. Changing one
     * order without the other swaps the coordinates.
     */
    public GenericLatLng(Parcel in) {
        longitude = in.readDouble();
        latitude = in.readDouble();
    }
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(longitude);
        dest.writeDouble(latitude);
    }

    /**
     * The Parcelable mechanism uses this static CREATOR to rebuild instances and arrays from a
     * Parcel.
     */
    public static final Creator CREATOR = new Creator() {
        public GenericLatLng createFromParcel(Parcel in) {
            return new GenericLatLng(in);
        }

        public GenericLatLng[] newArray(int size) {
            return new GenericLatLng[size];
        }
    };
}
