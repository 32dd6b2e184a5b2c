package com.unionpay.tsm.ble;

import android.content.Context;

/**
 * Stand-in for the BLE device's own information (its batch number and the description of its
 * secure element), which the real device reports over its link. The values describe the
 * simulated device of com.unionpay.tsm.mediaengine.MediaEngine.
 */
public final class BleDeviceInfo {

	private static BleDeviceInfo instance;

	public static synchronized BleDeviceInfo getInstance(Context context) {
		if (instance == null) {
			instance = new BleDeviceInfo();
		}
		return instance;
	}

	public String getBatchNo() {
		return "SIM-BATCH-0001";
	}

	public String getSeInfo() {
		return "SIMULATED-SE-JC304-GP221";
	}
}
