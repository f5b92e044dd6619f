/*
 * Holds three string fields, X, Y and isLocate, which are filled from a JSON object by parse or
 * read from a Parcel, and written back to a Parcel so the item can pass between Android
 * components.
 */
package com.misalor.streaming.ui.homeguard.location;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class IsSetItem implements Parcelable {
    /**
     * Fields start as empty strings, so an item built with the no-argument constructor has no null
     * fields until parse or the Parcel constructor sets them.
     */
    public String X = "";
    public String Y = "";
    public String isLocate = "";

    public IsSetItem() {
    }

    public IsSetItem(String x, String y, String locate) {
        X = x;
        Y = y;
        isLocate = locate;
    }

    /**
     * Reads in the same order that writeToParcel writes: X, Y, isLocate. Changing one order
     * without the other swaps the fields.
     */
    protected IsSetItem(Parcel in) {
        X = in.readString();
        Y = in.readString();
        isLocate = in.readString();
    }

    public static final Creator<IsSetItem> CREATOR = new Creator<IsSetItem>() {
        @Override
        public IsSetItem createFromParcel(Parcel in) {
            return new IsSetItem(in);
        }

        @Override
        public IsSetItem[] newArray(int size) {
            return new IsSetItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    public void parse(JSONObject jobj) {
        // optString returns an empty string, not null, for a missing key, so absent fields become
        // empty.
        X = jobj.optString("X");
        Y = jobj.optString("Y");
        isLocate = jobj.optString("isLocate");
    }

    @Override
    public String toString() {
        return "IsSetItem{" +
                ", X='" + X + '\'' +
                ", Y='" + Y + '\'' +
                ", isLocate='" + isLocate + '\'' +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(X);
        dest.writeString(Y);
        dest.writeString(isLocate);
    }
}
