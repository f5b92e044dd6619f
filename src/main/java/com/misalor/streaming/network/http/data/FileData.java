/*
 * Copies six string values keyed DATA, FILE_NAME, FILE_TOTAL_SIZE, PACKET_INDEX, PACKET_NUM and
 * PACKET_SIZE out of a JSON object into fields of the same names. Setters allow building one by
 * hand, and each field is null until parse or a setter fills it.
 */
package com.misalor.streaming.network.http.data;

import org.json.JSONException;
import org.json.JSONObject;

public class FileData {

	private String DATA;
	private String FILE_NAME;
	private String FILE_TOTAL_SIZE;
	private String PACKET_INDEX;
	private String PACKET_NUM;
	private String PACKET_SIZE;

	public String getDATA() {
		return DATA;
	}

	public String getFILE_NAME() {
		return FILE_NAME;
	}

	public String getFILE_TOTAL_SIZE() {
		return FILE_TOTAL_SIZE;
	}

	public String getPACKET_INDEX() {
		return PACKET_INDEX;
	}

	public String getPACKET_NUM() {
		return PACKET_NUM;
	}

	public String getPACKET_SIZE() {
		return PACKET_SIZE;
	}

	/**
	 * @function : Json 파싱
	 * @param object
	 * @throws JSONException
	 */
	public void parse(JSONObject object) throws JSONException {
		// Each key is required: getString throws JSONException on a missing key, and fields
		// assigned before the failure keep their new values, so a failed parse can leave the
		// object partly updated.
		DATA = object.getString("DATA");
		FILE_NAME = object.getString("FILE_NAME");
		FILE_TOTAL_SIZE = object.getString("FILE_TOTAL_SIZE");
		PACKET_INDEX = object.getString("PACKET_INDEX");
		PACKET_NUM = object.getString("PACKET_NUM");
		PACKET_SIZE = object.getString("PACKET_SIZE");
	}

	public void setDATA(String dATA) {
		DATA = dATA;
	}

	public void setFILE_NAME(String fILE_NAME) {
		FILE_NAME = fILE_NAME;
	}

	public void setFILE_TOTAL_SIZE(String fILE_TOTAL_SIZE) {
		FILE_TOTAL_SIZE = fILE_TOTAL_SIZE;
	}

	public void setPACKET_INDEX(String pACKET_INDEX) {
		PACKET_INDEX = pACKET_INDEX;
	}

	public void setPACKET_NUM(String pACKET_NUM) {
		PACKET_NUM = pACKET_NUM;
	}

	public void setPACKET_SIZE(String pACKET_SIZE) {
		PACKET_SIZE = pACKET_SIZE;
	}

}
