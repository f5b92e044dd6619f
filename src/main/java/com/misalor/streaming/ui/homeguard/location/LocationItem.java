/*
 * Carries a result string plus X, Y and Theta values, all kept as strings. An item is filled from
 * a JSON object by parse or restored from a Parcel, and written back to a Parcel so it can be
 * passed between Android components.
 */
package com.misalor.streaming.ui.homeguard.location;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class LocationItem implements Parcelable {

    /**
     * Unlike the other fields, Result has no initial value, so it is null on an item built with
     * the no-argument constructor until parse runs.
     */
    public String Result;
    public String X = "";
    public String Y  = "";
    public String Theta = "";

    public LocationItem() {
    }

    public LocationItem(String result, String x, String y, String theta) {
        Result = result;
        X = x;
        Y = y;
        Theta = theta;
    }

    /**
     * Field order here must match writeToParcel: Result, X, Y, Theta. A mismatch would put values
     * into the wrong fields.
     */
    protected LocationItem(Parcel in) {
        Result = in.readString();
        X = in.readString();
        Y = in.readString();
        Theta = in.readString();
    }

    public static final Creator<LocationItem> CREATOR = new Creator<LocationItem>() {
        @Override
        public LocationItem createFromParcel(Parcel in) {
            return new LocationItem(in);
        }

        @Override
        public LocationItem[] newArray(int size) {
            return new LocationItem[size];
        }
    };

    public void parse(JSONObject jobj) {
        // optString turns missing keys into empty strings, so after parse none of the four fields
        // is null, Result included.
        Result = jobj.optString("Result");
        X = jobj.optString("X");
        Y = jobj.optString("Y");
        Theta = jobj.optString("Theta");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "LocationItem{" +
                "Result='" + Result + '\'' +
                ", X='" + X + '\'' +
                ", Y='" + Y + '\'' +
                ", Theta='" + Theta + '\'' +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(Result);
        dest.writeString(X);
        dest.writeString(Y);
        dest.writeString(Theta);
    }
}
