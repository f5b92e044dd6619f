/*
 * Carries one position result: X, Y, Theta and Index as strings plus an optional Result string. It
 * is filled by parse from JSON and passed between components as a Parcelable, and the numeric
 * getters convert the strings on demand.
 */
package com.misalor.streaming.network.http.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class LocateData implements Parcelable {
    public static final Parcelable.Creator<LocateData> CREATOR = new Parcelable.Creator<LocateData>() {
        @Override
        public LocateData createFromParcel(Parcel source) {
            return new LocateData(source);
        }

        @Override
        public LocateData[] newArray(int size) {
            return new LocateData[size];
        }
    };
    public String Index = "";
    /**
     * Unlike the other fields it starts null, and parse leaves it untouched when the JSON has no
     * Result key.
     */
    public String Result;
    public String Theta = "";
    public String X = "";
    public String Y = "";

    public LocateData() {
    }

    /**
     * The read order Result, X, Y, Theta, Index must stay the same as in writeToParcel.
     */
    protected LocateData(Parcel in) {
        Result = in.readString();
        X = in.readString();
        Y = in.readString();
        Theta = in.readString();
        Index = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public float getFloatTheta() {
        return Float.parseFloat(Theta);
    }

    public float getFloatX() {
        return Float.parseFloat(X);
    }

    public float getFloatY() {
        return Float.parseFloat(Y);
    }

    /**
     * Falls back to 0 when Index cannot be parsed: "" or "2.5" give 0 while "7" gives 7, so a
     * failure cannot be told apart from a real index of 0.
     */
    public int getIntIndex() {
        int index = 0;
        try {
            index = Integer.parseInt(Index);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return index;
    }

    public void parse(JSONObject json) {
        // Guarded so that a response without Result keeps whatever value was set before.
        if (json.has("Result")) {
            Result = json.optString("Result");
        }
        X = json.optString("X");
        Y = json.optString("Y");
        Theta = json.optString("Theta");
        Index = json.optString("Index");
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(Result);
        dest.writeString(X);
        dest.writeString(Y);
        dest.writeString(Theta);
        dest.writeString(Index);
    }
}
