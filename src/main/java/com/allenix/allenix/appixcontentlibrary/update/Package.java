/*
 * Holds a single package name and round-trips it through a Parcel, so a Package can travel as an
 * intent extra; that one string is the whole state.
 */
package com.allenix.allenix.appixcontentlibrary.update;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A content package offered by the update notification. It travels in the notification's action
 * intents, so it is Parcelable.
 */
public class Package implements Parcelable {

    private String name;

    public Package(String name) {
        this.name = name;
    }

    /**
     * Must read fields in exactly the order writeToParcel writes them, so any field added later
     * has to be written and read in the same sequence.
     */
    protected Package(Parcel in) {
        name = in.readString();
    }

    public String getName() {
        return name;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Package> CREATOR = new Creator<Package>() {
        @Override
        public Package createFromParcel(Parcel in) {
            return new Package(in);
        }

        @Override
        public Package[] newArray(int size) {
            return new Package[size];
        }
    };
}
