/*
 * Holds one reservation schedule entry as four raw strings: an on/off flag, an hour, a minute and
 * a comma-separated day list. The entry is filled by parse from JSON, by the four-argument
 * constructor, or from a Parcel. Day text for display goes from DAY through getDays and
 * getDayIndexList, is sorted, and is mapped back through getDayFromIndex to localized day names.
 * That path builds either the visible summary or the accessibility summary. getReservationSetMap
 * packs the same fields into a command map, and the Parcel constructor must read fields in the
 * order writeToParcel writes them.
 */
package com.misalor.streaming.ui.homeguard.reservation;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.misalor.streaming.util.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class TimeItem implements Parcelable {
    /**
     * DAY equal to this marker (case-sensitive) is treated like an empty DAY and described as not
     * repeating.
     */
    private static final String ONCE = "ONCE";

    /**
     * Fields default to empty strings, so isEmptyTime and isEmptyDay stay true until values are
     * assigned or parsed.
     */
    public String SET = "";
    public String HOUR = "";
    public String MINUTE = "";
    public String DAY = "";

    public TimeItem() {

    }

    /**
     * Reads SET, HOUR, MINUTE, DAY in the same order writeToParcel writes them; reordering one
     * side without the other swaps fields.
     */
    protected TimeItem(Parcel in) {
        SET = in.readString();
        HOUR = in.readString();
        MINUTE = in.readString();
        DAY = in.readString();
    }

    public TimeItem(String set, String hour, String minute, String day) {
        SET = set;
        HOUR = hour;
        MINUTE = minute;
        DAY = day;
    }

    /**
     * Returns "" only when both day and time are empty; if just one is empty it still builds "time
     * , days" from whatever is present.
     */
    public String getAccessibilitySettingDesc(Context context) {
        if (isEmptyDay() && isEmptyTime()) {
            return "";
        }

        return getTimeFormat() + " , " + getAccessibilityDayFormat(context);
    }

    private String getAccessibilityDayFormat(Context context) {
        String ret = "";
        // An empty or ONCE day list means no repeat; only the exact Monday-first full-week string
        // (any letter case) hits the every-day shortcut.
        if (TextUtils.isEmpty(DAY) || DAY.equals(ONCE)) {
            ret = AppUtils.getLocalizedString(context, "rk_term_repeatnone_ui20_w");
        } else if ("MON,TUE,WED,THU,FRI,SAT,SUN".equalsIgnoreCase(DAY)) {
            ret = AppUtils.getLocalizedString(context, "rk_term_repeateveryday_w");
        } else {
            ArrayList<Integer> list = getSortdayIndexList(getDayIndexList());
            if (list == null) {
                return ret;
            }

            // Counts recognized entries, so "SUN,MON,TUE,WED,THU,FRI,SAT" also reads as every day
            // even though it missed the literal check above.
            if (list.size() == 7) {
                ret = AppUtils.getLocalizedString(context, "rk_term_repeateveryday_w");
            } else {
                for (Integer index : list) {
                    String day = getAccessibilityDayStr(context, getDayFromIndex(index));
                    // Joins the names with ", ". For example, DAY "FRI,MON" gives indices [5,1],
                    // which sort to [1,5] and produce Monday then Friday.
                    ret += TextUtils.isEmpty(ret) ? day : ", " + day;
                }
            }
        }
        return ret;
    }


    /**
     * Sorts the given list in place and hands the same instance back.
     */
    private ArrayList<Integer> getSortdayIndexList(ArrayList<Integer> list) {
        if (list != null) {
            Collections.sort(list, new IndexComparator());
        }
        return list;
    }

    static class IndexComparator implements Comparator<Integer> {

        @Override
        public int compare(Integer v1, Integer v2) {
            return (v1.compareTo(v2) > 0) ? 1 : -1;
        }

    }

    /**
     * Maps each name case-insensitively to a Sunday-first index 0–6. An empty DAY yields an empty
     * list, never null. Names are not trimmed, so " MON" is skipped.
     */
    public ArrayList<Integer> getDayIndexList() {
        ArrayList<Integer> list = new ArrayList<>();
        String[] days = getDays();
        if (days != null) {
            for (String day : days) {
                Integer index;
                if ("SUN".equalsIgnoreCase(day)) {
                    index = 0;
                } else if ("MON".equalsIgnoreCase(day)) {
                    index = 1;
                } else if ("TUE".equalsIgnoreCase(day)) {
                    index = 2;
                } else if ("WED".equalsIgnoreCase(day)) {
                    index = 3;
                } else if ("THU".equalsIgnoreCase(day)) {
                    index = 4;
                } else if ("FRI".equalsIgnoreCase(day)) {
                    index = 5;
                } else if ("SAT".equalsIgnoreCase(day)) {
                    index = 6;
                } else {
                    // unknown day names are skipped
                    continue;
                }
                list.add(index);
            }
        }
        return list;
    }

    /**
     * Reverse of the mapping in getDayIndexList; any position outside 0–6 returns "".
     */
    public String getDayFromIndex(int position) {
        String day = "";
        switch (position) {
            case 0:
                day = "SUN";
                break;
            case 1:
                day = "MON";
                break;
            case 2:
                day = "TUE";
                break;
            case 3:
                day = "WED";
                break;
            case 4:
                day = "THU";
                break;
            case 5:
                day = "FRI";
                break;
            case 6:
                day = "SAT";
                break;
        }
        return day;
    }

    /**
     * Uses the "rk_term_day" key family for accessibility text; an unrecognized name returns ""
     * without a lookup.
     */
    private String getAccessibilityDayStr(Context context, String day) {
        String ret = "";

        if ("MON".equalsIgnoreCase(day)) {
            ret = "rk_term_day_mon_w";
        } else if ("TUE".equalsIgnoreCase(day)) {
            ret = "rk_term_day_tue_w";
        } else if ("WED".equalsIgnoreCase(day)) {
            ret = "rk_term_day_wed_w";
        } else if ("THU".equalsIgnoreCase(day)) {
            ret = "rk_term_day_tur_w";
        } else if ("FRI".equalsIgnoreCase(day)) {
            ret = "rk_term_day_fri_w";
        } else if ("SAT".equalsIgnoreCase(day)) {
            ret = "rk_term_day_sat_w";
        } else if ("SUN".equalsIgnoreCase(day)) {
            ret = "rk_term_day_sun_w";
        } else {
            return "";
        }

        return AppUtils.getLocalizedString(context, ret);
    }

    public int getHour() {
        return convertInt(HOUR);
    }

    public int getMin() {
        return convertInt(MINUTE);
    }

    /**
     * Returns null when DAY is empty. Otherwise it splits on commas without trimming, so "ONCE"
     * becomes a one-element array.
     */
    public String[] getDays() {
        String[] days = null;
        if (!TextUtils.isEmpty(DAY)) {
            days = DAY.split(",");
        }
        return days;
    }


    /**
     * Integer.parseInt also throws NumberFormatException for null or empty input, so every
     * unparsable value, blank included, becomes 0.
     */
    private int convertInt(String str) {
        try {
            return Integer.parseInt(str);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * True when either part is missing, so a set hour with no minute still counts as empty time.
     */
    public boolean isEmptyTime() {
        return TextUtils.isEmpty(HOUR) || TextUtils.isEmpty(MINUTE);
    }

    public boolean isEmptyDay() {
        return TextUtils.isEmpty(DAY);
    }

    /**
     * Builds a fresh map on each call, with the fixed command name "RSV" plus the four raw string
     * fields unchanged.
     */
    public Map<String, Object> getReservationSetMap() {
        Map<String, Object> map = new HashMap<>();

        map.put("CMD", "RSV");
        map.put("SET", SET);
        map.put("HOUR", HOUR);
        map.put("MINUTE", MINUTE);
        map.put("DAY", DAY);
        return map;
    }

    /**
     * Matches when both hour and minute equal the stored ones; a stored hour of 1 matches on hour
     * alone. So a stored 01:30 matches (1, 0), but a stored 02:30 does not match (2, 0).
     */
    public boolean isComparePeriodTime(int hour, int min) {
        return (getHour() == 1 && getHour() == hour) || (getHour() == hour && getMin() == min);
    }

    /**
     * Only the exact, case-sensitive "ON" counts as set.
     */
    public boolean isSet() {
        return "ON".equals(SET);
    }

    public String getSettingDesc(Context context) {
        if (isEmptyDay() && isEmptyTime()) {
            return "";
        }

        return getTimeFormat() + ", " + getDayFormat(context);
    }

    /**
     * Joins the raw strings unpadded, so HOUR "7" and MINUTE "5" pass "7:5" to AppUtils.formatTime
     * with the "HH:mm" pattern.
     */
    public String getTimeFormat() {
        String strBase = HOUR + ":" + MINUTE;
        return AppUtils.formatTime(strBase, "HH:mm", 3);
    }

    /**
     * Same branching as getAccessibilityDayFormat, but names come from getDayStr's "rk_day" keys.
     */
    private String getDayFormat(Context context) {
        String ret = "";
        if (TextUtils.isEmpty(DAY) || DAY.equals(ONCE)) {
            ret = AppUtils.getLocalizedString(context, "rk_term_repeatnone_ui20_w");
        } else if ("MON,TUE,WED,THU,FRI,SAT,SUN".equalsIgnoreCase(DAY)) {
            ret = AppUtils.getLocalizedString(context, "rk_term_repeateveryday_w");
        } else {
            ArrayList<Integer> list = getSortdayIndexList(getDayIndexList());
            if (list == null) {
                return ret;
            }

            if (list.size() == 7) {
                ret = AppUtils.getLocalizedString(context, "rk_term_repeateveryday_w");
            } else {
                for (Integer index : list) {
                    String day = getDayStr(context, getDayFromIndex(index));
                    ret += TextUtils.isEmpty(ret) ? day : ", " + day;
                }
            }
        }
        return ret;
    }

    private String getDayStr(Context context, String day) {
        String ret = "";

        if ("MON".equalsIgnoreCase(day)) {
            ret = "rk_day_mon_w";
        } else if ("TUE".equalsIgnoreCase(day)) {
            ret = "rk_day_tue_w";
        } else if ("WED".equalsIgnoreCase(day)) {
            ret = "rk_day_wed_w";
        } else if ("THU".equalsIgnoreCase(day)) {
            ret = "rk_day_tur_w";
        } else if ("FRI".equalsIgnoreCase(day)) {
            ret = "rk_day_fri_w";
        } else if ("SAT".equalsIgnoreCase(day)) {
            ret = "rk_day_sat_w";
        } else if ("SUN".equalsIgnoreCase(day)) {
            ret = "rk_day_sun_w";
        } else {
            return "";
        }

        return AppUtils.getLocalizedString(context, ret);
    }

    /**
     * optString yields "" for missing keys, so absent fields end up empty rather than null.
     */
    public void parse(JSONObject appliances) {
        SET = appliances.optString("SET");
        HOUR = appliances.optString("HOUR");
        MINUTE = appliances.optString("MINUTE");
        DAY = appliances.optString("DAY");
    }

    @Override
    public String toString() {
        return "TimeItem{" +
                "SET='" + SET + '\'' +
                ", HOUR='" + HOUR + '\'' +
                ", MINUTE='" + MINUTE + '\'' +
                ", DAY='" + DAY + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(SET);
        dest.writeString(HOUR);
        dest.writeString(MINUTE);
        dest.writeString(DAY);
    }

    /**
     * Required by Parcelable; delegates to the Parcel constructor, which keeps the field order.
     */
    public static final Creator<TimeItem> CREATOR = new Creator<TimeItem>() {
        @Override
        public TimeItem createFromParcel(Parcel in) {
            return new TimeItem(in);
        }

        @Override
        public TimeItem[] newArray(int size) {
            return new TimeItem[size];
        }
    };
}
