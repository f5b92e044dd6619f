/*
 * Response type whose result is a DeviceData, which starts as an empty instance rather than null.
 */
package com.misalor.streaming.network.http.data;

public class DeviceStatusData extends ResultData {
	public DeviceData getResult() {
		return result;
	}

	public void setResult(DeviceData result) {
		this.result = result;
	}

	protected DeviceData result = new DeviceData();
}
