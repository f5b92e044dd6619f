/*
 * Plain data holder for one device record, whose field names match JSON keys, with Gson
 * @SerializedName where a key differs. Top-level strings describe identity, network, time offsets
 * and resource versions, while nested Snapshot, Manufacture, Static, HomeMon and Meta objects hold
 * state and production details. Snapshot and HomeMon keep some values as raw Object and parse them
 * with org.json on each getter call, returning null or an empty list on failure rather than
 * throwing. The top-level strings travel through an Android Parcel, written and read in one fixed
 * order; snapshot and manufacture are left out of the parcel.
 */
package com.misalor.streaming.network.http.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import com.misalor.streaming.RkLog;
import com.misalor.streaming.ui.homeguard.location.IsSetItem;
import com.misalor.streaming.ui.homeguard.location.LocationItem;
import com.misalor.streaming.ui.homeguard.reservation.TimeItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceData implements Parcelable {
	/**
	 * Log tag used by Snapshot.getHometailorData when a parse error is reported through RkLog.
	 */
	private static final String TAG = DeviceData.class.getSimpleName();

    /**
     * Production and registration strings for the device, each starting as an empty string, so a
     * getter yields null only if a setter stored null.
     */
    public static class Manufacture {
        @SerializedName("@static")
        private String inventoryOrg = "";
        private String macAddress = "";
        private String manufacturedAt = "";
        private String salesModel = "";
        private String manufactureModel = "";
        private String registeredAt = "";
        private String serialNo = "";

        public String getInventoryOrg() {
            return inventoryOrg;
        }

        public String getMacAddress() {
            return macAddress;
        }

        public String getManufactureModel() {
            return manufactureModel;
        }

        public String getManufacturedAt() {
            return manufacturedAt;
        }

        public String getRegisteredAt() {
            return registeredAt;
        }

        public String getSalesModel() {
            return salesModel;
        }

        public String getSerialNo() {
            return serialNo;
        }

        public void setInventoryOrg(String inventoryOrg) {
            this.inventoryOrg = inventoryOrg;
        }

        public void setMacAddress(String macAddress) {
            this.macAddress = macAddress;
        }

        public void setManufactureModel(String manufactureModel) {
            this.manufactureModel = manufactureModel;
        }

        public void setManufacturedAt(String manufacturedAt) {
            this.manufacturedAt = manufacturedAt;
        }

        public void setRegisteredAt(String registeredAt) {
            this.registeredAt = registeredAt;
        }

        public void setSalesModel(String salesModel) {
            this.salesModel = salesModel;
        }

        public void setSerialNo(String serialNo) {
            this.serialNo = serialNo;
        }
    }

	public static class Static {
        private String deviceType = "";
        private String countryCode = "";

        public String getCountryCode() {
            return countryCode;
        }

        public String getDeviceType() {
            return deviceType;
        }

        public void setCountryCode(String countryCode) {
            this.countryCode = countryCode;
        }

        public void setDeviceType(String deviceType) {
            this.deviceType = deviceType;
        }
    }

    /**
     * Latest state values of the device; most are strings defaulting to "", while HOMETAILOR,
     * ROBOT_STATE and DIARY_LIST are untyped objects whose text is parsed only when a getter asks.
     */
    public static class Snapshot {
        /**
         * Typed as Object so any value can be stored; readers go through toString, so that text
         * must be JSON for getHometailorData and the EMERGENCY branch of getROBOT_STATE to parse
         * it.
         */
        private Object HOMETAILOR;
        private Object ROBOT_STATE;

		/**
		 * Returns "" when nothing is stored, otherwise the stored value's text; when that text
		 * contains EMERGENCY and parses as a JSON object with an EMERGENCY key, that key's string
		 * is returned instead. For example, stored text {"EMERGENCY":"E1"} gives E1, while IDLE
		 * comes back unchanged.
		 */
		public String getROBOT_STATE() {
			String value = "";
			if(ROBOT_STATE != null) {
				value = ROBOT_STATE.toString();
				// The substring test skips parsing for ordinary states; text that mentions
				// EMERGENCY only inside a value parses but lacks the key, so the full text is
				// returned.
				if(value.contains("EMERGENCY")) {
					try {
						JSONObject mJsonObject = new JSONObject(ROBOT_STATE.toString());
						if(mJsonObject.has("EMERGENCY"))
							value = mJsonObject.getString("EMERGENCY");
					} catch (JSONException e) {
						// On a parse failure the stack trace is printed and the raw text already
						// held in value is returned.
						e.printStackTrace();
					}
				}
			}
			return value;
		}

		/**
		 * Only a String can be stored through this setter, while the Object field itself can hold
		 * other types.
		 */
		public void setROBOT_STATE(String value) {
			this.ROBOT_STATE = value;
		}
        @SerializedName("@static")
        private Static snapshotStatic = new Static();
        private String REPEAT = "";
        private String TURBO = "";
        private String CLEANING_RSV = "";
        private String MUTE = "";
        private String MODE = "";
        private String SMART_TURBO = "";
        private String CAMERA_LOCK = "";
        private String BATT = "";
        private String LIGHT = "";
        /**
         * meta and HOME_MON start as empty objects, so chained calls such as
         * getHOME_MON().getSortLOCATE() work on a freshly built snapshot.
         */
        private Meta meta = new Meta();
        private String online = "";
        private HomeMon HOME_MON = new HomeMon();
        private String MOTION_DETECTION = "";
        private String WATERSUPPLY_LEVEL = "";

        public String getBATT() {
            return BATT;
        }

        public String getCAMERA_LOCK() {
            return CAMERA_LOCK;
        }

        public String getCLEANING_RSV() {
            return CLEANING_RSV;
        }

        /**
         * Returns the raw stored object with no parsing; callers must handle whatever type was
         * placed there.
         */
        public Object getDIARY_LIST() {
            return DIARY_LIST;
        }

        public Object getHOMETAILOR() {
            return HOMETAILOR;
        }

        public HomeMon getHOME_MON() {
            return HOME_MON;
        }

        public String getLIGHT() {
            return LIGHT;
        }

        public String getMODE() {
            return MODE;
        }

        public String getMOTION_DETECTION() {
            return MOTION_DETECTION;
        }

        public String getMUTE() {
            return MUTE;
        }

        public Meta getMeta() {
            return meta;
        }

        public String getOnline() {
            return online;
        }

        public String getREPEAT() {
            return REPEAT;
        }

        public String getSMART_TURBO() {
            return SMART_TURBO;
        }

        public Static getSnapshotStatic() {
            return snapshotStatic;
        }

        public String getTURBO() {
            return TURBO;
        }

        public String getWaterSupplyLevel() {
            return WATERSUPPLY_LEVEL;
        }

        public void setBATT(String BATT) {
            this.BATT = BATT;
        }

        public void setCAMERA_LOCK(String CAMERA_LOCK) {
            this.CAMERA_LOCK = CAMERA_LOCK;
        }

        public void setCLEANING_RSV(String CLEANING_RSV) {
            this.CLEANING_RSV = CLEANING_RSV;
        }

        public void setDIARY_LIST(Object object) {
            this.DIARY_LIST = object;
        }

        public void setHOMETAILOR(Object object) {
            this.HOMETAILOR = object;
        }

        public void setHOME_MON(HomeMon HOME_MON) {
            this.HOME_MON = HOME_MON;
        }

        public void setLIGHT(String LIGHT) {
            this.LIGHT = LIGHT;
        }

        public void setMODE(String MODE) {
            this.MODE = MODE;
        }

        public void setMOTION_DETECTION(String MOTION_DETECTION) {
            this.MOTION_DETECTION = MOTION_DETECTION;
        }

        public void setMUTE(String MUTE) {
            this.MUTE = MUTE;
        }

        public void setMeta(Meta meta) {
            this.meta = meta;
        }

        public void setOnline(String online) {
            this.online = online;
        }

        public void setREPEAT(String REPEAT) {
            this.REPEAT = REPEAT;
        }

        public void setSMART_TURBO(String SMART_TURBO) {
            this.SMART_TURBO = SMART_TURBO;
        }

        public void setSnapshotStatic(Static snapshotStatic) {
            this.snapshotStatic = snapshotStatic;
        }

        public void setTURBO(String TURBO) {
            this.TURBO = TURBO;
        }

        public void setWaterSupplyLevel(String WATERSUPPLY_LEVEL) {
            this.WATERSUPPLY_LEVEL = WATERSUPPLY_LEVEL;
        }

        /**
         * Declared after its accessors; like HOMETAILOR it is an untyped holder, and no method
         * here parses it.
         */
        private Object DIARY_LIST;

        /**
         * Returns null when HOMETAILOR is unset, when its text contains MAP_EMPTY anywhere, or
         * when the text is not a JSON object; otherwise a HometailorData filled by its own parse
         * method. A new object is built on every call, so callers that need it repeatedly should
         * keep the result.
         */
        public HometailorData getHometailorData() {
            HometailorData hometailorData = null;
            if(HOMETAILOR != null && HOMETAILOR.toString().contains("MAP_EMPTY") == false) {
                try {
                    JSONObject mJsonObject = new JSONObject(HOMETAILOR.toString());
                    hometailorData = new HometailorData();
                    // The object already exists when parse runs, so if parse throws, the catch
                    // keeps it and the method returns that object rather than null.
                    hometailorData.parse(mJsonObject);
                } catch (Exception e) {
                    // Only the exception message is logged, and nothing is rethrown.
                    RkLog.error(TAG, e.getMessage());
                }
            }
            return hometailorData;
        }
    }

    /**
     * Home-monitoring settings exposed as public fields; the typed items start as empty instances,
     * and LOCATE_LIST stays raw until getSortLOCATE parses it.
     */
    public static class HomeMon {
        public String CYCLE = "";
        public TimeItem RESERVATION = new TimeItem();
        public String WORKING_TIME = "";
        public LocationItem LOCATE = new LocationItem();
        public IsSetItem ISSET = new IsSetItem();
        public Object LOCATE_LIST;

        /**
         * Builds a fresh list on each call: LOCATE_LIST's text is parsed as a JSON array, each
         * element becomes a LocateData through its parse method, and the list is sorted by Index.
         * A null LOCATE_LIST gives an empty list, and the result is never null.
         */
        public ArrayList<LocateData> getSortLOCATE() {
            ArrayList<LocateData> sortLOCATE = new ArrayList<LocateData>();

            if (LOCATE_LIST != null) {
                try {
                    JSONArray mJsonArray = new JSONArray(LOCATE_LIST.toString());

                    for (int i = 0; i < mJsonArray.length(); i++) {
                        LocateData item = new LocateData();
                        item.parse(mJsonArray.getJSONObject(i));
                        sortLOCATE.add(item);
                    }

                    // Sorting runs only after every element has been parsed, so a failure inside
                    // the loop returns the elements read so far in array order, unsorted.
                    Collections.sort(sortLOCATE, new CompareLocateIndex());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return sortLOCATE;
        }
    }

    static class CompareLocateIndex implements Comparator<LocateData> {
        @Override
        public int compare(LocateData firstObj, LocateData secondObj) {
            // Order follows Index's own compareTo, ascending; equal Index values keep their array
            // order because Collections.sort is stable.
            return firstObj.Index.compareTo(secondObj.Index);
        }
    }

    /**
     * Message identifier attached to a snapshot, defaulting to "".
     */
    public static class Meta {
        private String messageId = "";

        public String getMessageId() {
            return messageId;
        }

        public void setMessageId(String messageId) {
            this.messageId = messageId;
        }
    }

    public String getRemoteControlType() {
        return remoteControlType;
    }

    public void setRemoteControlType(String remoteControlType) {
        this.remoteControlType = remoteControlType;
    }

    public Snapshot getSnapshot() {
        return snapshot;
    }

    private String appType = "";

    public String getModelCountryCode() {
        return modelCountryCode;
    }

    /**
     * Every top-level string here starts as "", so a DeviceData built with the no-arg constructor,
     * or from JSON lacking a key, returns "" rather than null.
     */
    private String modelCountryCode = "";
    private String countryCode = "";
    private String modelName = "";
    private String deviceType = "";
    private String deviceCode = "";
    private String alias = "";
    private String deviceId = "";
    private String fwVer = "";
    private String imageFileName = "";
    private String ssid = "";
    private String softapId = "";
    private String softapPass = "";
    private String macAddress = "";
    private String networkType = "";
    private String timezoneCode = "";
    private String timezoneCodeAlias = "";
    private String utcOffset = "";
    private String utcOffsetDisplay = "";
    private String dstOffset = "";
    private String dstOffsetDisplay = "";
    private String curOffset = "";
    private String curOffsetDisplay = "";
    private String sdsGuide = "";
    private String newRegYn = "";
    private String remoteControlType = "";
    private String userNo = "";
    private String tftYn = "";
    private String deviceState = "";
    private String online = "";
    private String platformType = "";
    private String area = "";
    private String regDt = "";
    private String blackboxYn = "";
    private String firebaseLogKey = "";
    private String key = "";
    private String modelJsonVer = "";
    private String modelJsonUri = "";
    private String appModuleVer = "";
    private String appModuleUri = "";
    private String langPackProductTypeVer = "";
    private String langPackProductTypeUri = "";
    /**
     * snapshot and manufacture start as empty objects and are not written by writeToParcel, so an
     * instance rebuilt from a Parcel holds fresh empty ones instead of the sender's values.
     */
    private Snapshot snapshot = new Snapshot();
    private Manufacture manufacture = new Manufacture();

    public String getIsRequestLocateSet() {
        return isRequestLocateSet;
    }

    public void setIsRequestLocateSet(String isRequestLocateSet) {
        this.isRequestLocateSet = isRequestLocateSet;
    }

    /**
     * Unlike the other strings this one has no initializer and is null until set;
     * Parcel.writeString and readString carry that null through unchanged.
     */
    private String isRequestLocateSet;

	public String getAlias() {
		return alias;
	}

	public String getAppModuleUri() {
		return appModuleUri;
	}

	public String getAppModuleVer() {
		return appModuleVer;
	}

    public String getAppType() {
        return appType;
    }

	public String getArea() {
		return area;
	}

	public String getBlackboxYn() {
		return blackboxYn;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public String getCurOffset() {
		return curOffset;
	}

	public String getCurOffsetDisplay() {
		return curOffsetDisplay;
	}

	public String getDeviceCode() {
		return deviceCode;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public String getDeviceState() {
		return deviceState;
	}

	public String getDeviceType() {
		return deviceType;
	}

	public String getDstOffset() {
		return dstOffset;
	}

	public String getDstOffsetDisplay() {
		return dstOffsetDisplay;
	}

	public String getFirebaseLogKey() {
		return firebaseLogKey;
	}

	public String getFwVer() {
		return fwVer;
	}

	public String getImageFileName() {
		return imageFileName;
	}

	public String getKey() {
		return key;
	}

	public String getLangPackProductTypeUri() {
		return langPackProductTypeUri;
	}

	public String getLangPackProductTypeVer() {
		return langPackProductTypeVer;
	}

	public String getMacAddress() {
		return macAddress;
	}

	public String getModelJsonUri() {
		return modelJsonUri;
	}

	public String getModelJsonVer() {
		return modelJsonVer;
	}

	public String getModelName() {
		return modelName;
	}

	public String getNetworkType() {
		return networkType;
	}

	public String getNewRegYn() {
		return newRegYn;
	}

	public String getOnline() {
		return online;
	}

	public String getPlatformType() {
		return platformType;
	}

	public String getRegDt() {
		return regDt;
	}

	public String getSdsGuide() {
		return sdsGuide;
	}

	public String getSoftapId() {
		return softapId;
	}

	public String getSoftapPass() {
		return softapPass;
	}

	public String getSsid() {
		return ssid;
	}

	public String getTftYn() {
		return tftYn;
	}

	public String getTimezoneCode() {
		return timezoneCode;
	}

	public String getTimezoneCodeAlias() {
		return timezoneCodeAlias;
	}

	public String getUserNo() {
		return userNo;
	}

	public String getUtcOffset() {
		return utcOffset;
	}

	public String getUtcOffsetDisplay() {
		return utcOffsetDisplay;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public void setAppModuleUri(String appModuleUri) {
		this.appModuleUri = appModuleUri;
	}

	public void setAppModuleVer(String appModuleVer) {
		this.appModuleVer = appModuleVer;
	}

    public void setAppType(String appType) {
        this.appType = appType;
    }

	public void setArea(String area) {
		this.area = area;
	}

	public void setBlackboxYn(String blackboxYn) {
		this.blackboxYn = blackboxYn;
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	public void setCurOffset(String curOffset) {
		this.curOffset = curOffset;
	}

	public void setCurOffsetDisplay(String curOffsetDisplay) {
		this.curOffsetDisplay = curOffsetDisplay;
	}

	public void setDeviceCode(String deviceCode) {
		this.deviceCode = deviceCode;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public void setDeviceState(String deviceState) {
		this.deviceState = deviceState;
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	public void setDstOffset(String dstOffset) {
		this.dstOffset = dstOffset;
	}

	public void setDstOffsetDisplay(String dstOffsetDisplay) {
		this.dstOffsetDisplay = dstOffsetDisplay;
	}

	public void setFirebaseLogKey(String firebaseLogKey) {
		this.firebaseLogKey = firebaseLogKey;
	}

	public void setFwVer(String fwVer) {
		this.fwVer = fwVer;
	}

	public void setImageFileName(String imageFileName) {
		this.imageFileName = imageFileName;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setLangPackProductTypeUri(String langPackProductTypeUri) {
		this.langPackProductTypeUri = langPackProductTypeUri;
	}

	public void setLangPackProductTypeVer(String langPackProductTypeVer) {
		this.langPackProductTypeVer = langPackProductTypeVer;
	}

	public void setMacAddress(String macAddress) {
		this.macAddress = macAddress;
	}

	public void setModelJsonUri(String modelJsonUri) {
		this.modelJsonUri = modelJsonUri;
	}

	public void setModelJsonVer(String modelJsonVer) {
		this.modelJsonVer = modelJsonVer;
	}

	public void setModelName(String modelName) {
		this.modelName = modelName;
	}

	public void setNetworkType(String networkType) {
		this.networkType = networkType;
	}

	public void setNewRegYn(String newRegYn) {
		this.newRegYn = newRegYn;
	}

	public void setOnline(String online) {
		this.online = online;
	}

	public void setPlatformType(String platformType) {
		this.platformType = platformType;
	}

	public void setRegDt(String regDt) {
		this.regDt = regDt;
	}

	public void setSdsGuide(String sdsGuide) {
		this.sdsGuide = sdsGuide;
	}

	public void setSoftapId(String softapId) {
		this.softapId = softapId;
	}

	public void setSoftapPass(String softapPass) {
		this.softapPass = softapPass;
	}

	public void setSsid(String ssid) {
		this.ssid = ssid;
	}

	public void setTftYn(String tftYn) {
		this.tftYn = tftYn;
	}

	public void setTimezoneCode(String timezoneCode) {
		this.timezoneCode = timezoneCode;
	}

	public void setTimezoneCodeAlias(String timezoneCodeAlias) {
		this.timezoneCodeAlias = timezoneCodeAlias;
	}

	public void setUserNo(String userNo) {
		this.userNo = userNo;
	}

	public void setUtcOffset(String utcOffset) {
		this.utcOffset = utcOffset;
	}

	public void setUtcOffsetDisplay(String utcOffsetDisplay) {
		this.utcOffsetDisplay = utcOffsetDisplay;
	}

	public void setSnapshot(Snapshot snapshot) {
		this.snapshot = snapshot;
	}

    public void setModelCountryCode(String modelCountryCode) {
        this.modelCountryCode = modelCountryCode;
    }

    public void setManufacture(Manufacture manufacture) {
        this.manufacture = manufacture;
    }

    public Manufacture getManufacture() {
        return manufacture;
    }

    /**
     * Android uses this static CREATOR to rebuild DeviceData objects and arrays from a Parcel;
     * single objects come from the Parcel constructor.
     */
    public static final Parcelable.Creator<DeviceData> CREATOR = new Parcelable.Creator<DeviceData>() {
        //Method for de-serializing the object using the Parcel
        @Override
        public DeviceData createFromParcel(Parcel in) {
            return new DeviceData(in);
        }

        //Method for creating an array of this object
        @Override
        public DeviceData[] newArray(int size) {
            return new DeviceData[size];
        }
    };

    /**
     * Leaves every field at its initializer; Gson uses an available no-arg constructor, so keys
     * missing from the JSON keep these defaults.
     */
    public DeviceData() {

    }

    @Override
    public int describeContents() {
        // Returns 0 because only strings are written, with no file descriptors.
        return 0;
    }

    //Constructor for creating a DeviceData object from Parcel data
    protected DeviceData(Parcel in) {
        // Strings are read in the exact order writeToParcel writes them; adding, removing or
        // moving a field in one method without the same change in the other shifts every later
        // value into the wrong field. snapshot and manufacture are not read, so their initializers
        // leave them empty.
        appType = in.readString();
        modelCountryCode = in.readString();
        countryCode = in.readString();
        modelName = in.readString();
        deviceType = in.readString();
        deviceCode = in.readString();
        alias = in.readString();
        deviceId = in.readString();
        fwVer = in.readString();
        imageFileName = in.readString();
        ssid = in.readString();
        softapId = in.readString();
        softapPass = in.readString();
        macAddress = in.readString();
        networkType = in.readString();
        timezoneCode = in.readString();
        timezoneCodeAlias = in.readString();
        utcOffset = in.readString();
        utcOffsetDisplay = in.readString();
        dstOffset = in.readString();
        dstOffsetDisplay = in.readString();
        curOffset = in.readString();
        curOffsetDisplay = in.readString();
        sdsGuide = in.readString();
        newRegYn = in.readString();
        remoteControlType = in.readString();
        userNo = in.readString();
        tftYn = in.readString();
        deviceState = in.readString();
        online = in.readString();
        platformType = in.readString();
        area = in.readString();
        regDt = in.readString();

        blackboxYn = in.readString();

        modelJsonVer = in.readString();
        modelJsonUri = in.readString();
        appModuleVer = in.readString();
        appModuleUri = in.readString();
        langPackProductTypeVer = in.readString();
        langPackProductTypeUri = in.readString();

        isRequestLocateSet = in.readString();

		// key and firebaseLogKey come last, matching the final two writes.
		key = in.readString();
	    firebaseLogKey = in.readString();
    }

    //Writes the fields to the Parcel in the order the Parcel constructor reads them.
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // flags is not consulted; all 43 top-level string fields are written the same way every
        // time.
        dest.writeString(appType);
        dest.writeString(modelCountryCode);
        dest.writeString(countryCode);
        dest.writeString(modelName);
        dest.writeString(deviceType);
        dest.writeString(deviceCode);
        dest.writeString(alias);
        dest.writeString(deviceId);
        dest.writeString(fwVer);
        dest.writeString(imageFileName);
        dest.writeString(ssid);
        dest.writeString(softapId);
        dest.writeString(softapPass);
        dest.writeString(macAddress);
        dest.writeString(networkType);
        dest.writeString(timezoneCode);
        dest.writeString(timezoneCodeAlias);
        dest.writeString(utcOffset);
        dest.writeString(utcOffsetDisplay);
        dest.writeString(dstOffset);
        dest.writeString(dstOffsetDisplay);
        dest.writeString(curOffset);
        dest.writeString(curOffsetDisplay);
        dest.writeString(sdsGuide);
        dest.writeString(newRegYn);
        dest.writeString(remoteControlType);
        dest.writeString(userNo);
        dest.writeString(tftYn);
        dest.writeString(deviceState);
        dest.writeString(online);
        dest.writeString(platformType);
        dest.writeString(area);
        dest.writeString(regDt);

        dest.writeString(blackboxYn);

        dest.writeString(modelJsonVer);
        dest.writeString(modelJsonUri);
        dest.writeString(appModuleVer);
        dest.writeString(appModuleUri);
        dest.writeString(langPackProductTypeVer);
        dest.writeString(langPackProductTypeUri);

        // May write null, since isRequestLocateSet has no default.
        dest.writeString(isRequestLocateSet);

		dest.writeString(key);
	    dest.writeString(firebaseLogKey);
    }
}
