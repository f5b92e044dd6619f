/*
 * Holds one photo entry: an index, a date in yy.MM.dd form, hour and minute strings, a file name
 * and a URL. Fields are filled by the constructors, by parse from JSON, or from a Parcel. The
 * getters join date and time and pass them to AppUtils for parsing and display, and build cache
 * and storage paths from the file name. Only the six strings travel through a Parcel.
 */
package com.misalor.streaming.ui.homeguard.photo;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.misalor.streaming.constants.StorageConstants;
import com.misalor.streaming.util.AppUtils;

import java.util.Date;

import org.json.JSONObject;

public class PhotoItem implements Parcelable {
    public static final Creator<PhotoItem> CREATOR = new Creator<PhotoItem>() {
        @Override
        public PhotoItem createFromParcel(Parcel parcel) {
            return new PhotoItem(parcel);
        }

        @Override
        public PhotoItem[] newArray(int size) {
            return new PhotoItem[size];
        }
    };

    /**
     * Empty defaults make unset fields join as empty text rather than "null".
     */
    public String INDEX = "";
    public String DATE = "";
    public String HOUR = "";
    public String MINUTE = "";

    public String fileName = "";
    public String url = "";

    /**
     * These UI flags are not written to the Parcel, so a copy made by unparceling starts with both
     * false.
     */
    public boolean checked = false;
    public boolean selected = false;

    public PhotoItem() {
    }

    public PhotoItem(String index, String date, String hour, String minute) {
        this(index, date, hour, minute, "", "");
    }

    public PhotoItem(String index, String date, String hour, String minute, String fileName) {
        this(index, date, hour, minute, fileName, "");
    }

    public PhotoItem(String index, String date, String hour, String minute, String fileName, String url) {
        this.INDEX = index;
        this.DATE = date;
        this.HOUR = hour;
        this.MINUTE = minute;
        this.fileName = fileName;
        this.url = url;
    }

    protected PhotoItem(Parcel in) {
        // Must read in the same order that writeToParcel writes.
        INDEX = in.readString();
        DATE = in.readString();
        HOUR = in.readString();
        MINUTE = in.readString();
        fileName = in.readString();
        url = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(INDEX);
        dest.writeString(DATE);
        dest.writeString(HOUR);
        dest.writeString(MINUTE);
        dest.writeString(fileName);
        dest.writeString(url);
    }

    public String getCacheFilePath(Context context) {
        return context.getCacheDir() + "/photo/" + fileName;
    }

    public Date getDate() {
        // Date and time are joined with a space and a colon to match the pattern yy.MM.dd HH:mm.
        return AppUtils.parseDate(DATE + " " + HOUR + ":" + MINUTE, "yy.MM.dd HH:mm");
    }

    public String getDateFormat() {
        return AppUtils.formatDate(DATE, "yy.MM.dd", 2);
    }

    public String getDateFormatForAccessibility() {
        return AppUtils.convertDateFormat(DATE, "yy.MM.dd", "yyyy/MM/dd");
    }

    public String getDateTimeFormat() {
        return AppUtils.formatDateTime(DATE + " " + HOUR + ":" + MINUTE, "yy.MM.dd HH:mm", 2, 3);
    }

    public String getDateTimeFormatForAccessibility() {
        return getDateFormatForAccessibility() + " " + getTimeFormat();
    }

    public String getLoadFilePath(Context context) {
        return "file://" + context.getCacheDir() + "/photo/" + fileName;
    }

    public String getSaveFilePath() {
        // The file name is appended directly to appDirectory, with no separator added here.
        return StorageConstants.appDirectory + fileName;
    }

    public String getTimeFormat() {
        return AppUtils.formatTime(HOUR + ":" + MINUTE, "HH:mm", 3);
    }

    public void parse(JSONObject object) {
        // optString gives an empty string for a missing key. fileName, url and the flags are left
        // unchanged.
        INDEX = object.optString("INDEX");
        DATE = object.optString("DATE");
        HOUR = object.optString("HOUR");
        MINUTE = object.optString("MINUTE");
    }
}
