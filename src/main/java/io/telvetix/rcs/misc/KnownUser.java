/*
 * A chat participant (username, preferred name and whether they are in the room) that can travel
 * through an Android Parcel. Equality and hashing use only username. For example, two entries with
 * the same username but different preferred names are equal, and only one survives in a HashSet.
 */
package io.telvetix.rcs.misc;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

public class KnownUser implements Parcelable{
    public String username;
    public String preferredUsername;
    public boolean inChatRoom;

    public KnownUser() {}

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(username);
        out.writeString(preferredUsername);
        // The boolean is written as a one-element array, and the Parcel constructor reads back the
        // same shape.
        boolean [] myBools = {inChatRoom};
        out.writeBooleanArray(myBools);
    }

    public static final Creator<KnownUser> CREATOR
            = new Creator<KnownUser>() {
        @Override
        public KnownUser createFromParcel(Parcel source) {
            return new KnownUser(source);
        }

        @Override
        public KnownUser[] newArray(int size) {
            return new KnownUser[size];
        }
    };

    /**
     * The read order must match writeToParcel: username, then preferredUsername, then the
     * one-element boolean array.
     */
    private KnownUser(Parcel in) {
        username = in.readString();
        preferredUsername = in.readString();
        boolean [] myBools = new boolean[1];
        in.readBooleanArray(myBools);
        inChatRoom = myBools[0];
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        KnownUser knownUser = (KnownUser) o;
        return Objects.equals(username, knownUser.username);
    }

    @Override
    public int hashCode() {
        return Objects.hash(username);
    }
}
