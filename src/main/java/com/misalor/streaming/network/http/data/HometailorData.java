/*
 * Holds five string values: a confirmed-map value, a command and an X, Y, Theta triple. They are
 * filled either by parse from a JSON object or by the setters, and the object moves between
 * components as a Parcelable whose read and write orders must match. The float getters parse the
 * stored strings on each call, so isEmptyData is the check to make before calling them.
 */
package com.misalor.streaming.network.http.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONObject;

public class HometailorData implements Parcelable {
	public static final Parcelable.Creator<HometailorData> CREATOR = new Parcelable.Creator<HometailorData>() {
		@Override
		public HometailorData createFromParcel(Parcel source) {
			return new HometailorData(source);
		}

		@Override
		public HometailorData[] newArray(int size) {
			return new HometailorData[size];
		}
	};

	/**
	 * Every field starts as an empty string, so a fresh object reports isEmptyData as true.
	 */
	private String ConfirmedMap = "";
	private String Cmd = "";
	private String Y = "";
	private String X = "";
	private String Theta = "";

	public HometailorData() {
	}

	/**
	 * Reads in the same order writeToParcel writes: ConfirmedMap, Cmd, Y, X, Theta; swapping any
	 * two reads would put values into the wrong fields.
	 */
	protected HometailorData(Parcel in) {
		super();
		ConfirmedMap = in.readString();
		Cmd = in.readString();
		Y = in.readString();
		X = in.readString();
		Theta = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public String getCmd() {
		return Cmd;
	}

	public String getConfirmedMap() {
		return ConfirmedMap;
	}

	/**
	 * Parses on every call; an empty or non-numeric Theta, such as the default empty string,
	 * throws NumberFormatException.
	 */
	public float getFloatTheta() {
		return Float.parseFloat(Theta);
	}

	public float getFloatX() {
		return Float.parseFloat(X);
	}

	public float getFloatY() {
		return Float.parseFloat(Y);
	}

	public String getTheta() {
		return Theta;
	}

	public String getX() {
		return X;
	}

	public String getY() {
		return Y;
	}

	/**
	 * True when any of X, Y or Theta is null or empty; ConfirmedMap and Cmd are not checked.
	 */
	public boolean isEmptyData() {
		if (TextUtils.isEmpty(getX()) || TextUtils.isEmpty(getY()) || TextUtils.isEmpty(getTheta())) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Missing keys become empty strings rather than keeping earlier values, so every field is
	 * overwritten.
	 */
	public void parse(JSONObject json) {
		ConfirmedMap = json.optString("ConfirmedMap");
		Cmd = json.optString("Cmd");
		X = json.optString("X");
		Y = json.optString("Y");
		Theta = json.optString("Theta");
	}

	public void setCmd(String cmd) {
		Cmd = cmd;
	}

	public void setConfirmedMap(String confirmedMap) {
		ConfirmedMap = confirmedMap;
	}

	public void setTheta(String theta) {
		Theta = theta;
	}

	public void setX(String x) {
		X = x;
	}

	public void setY(String y) {
		Y = y;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(ConfirmedMap);
		dest.writeString(Cmd);
		dest.writeString(Y);
		dest.writeString(X);
		dest.writeString(Theta);
	}
}
