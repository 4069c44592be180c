/*
 * Turns native events into Java calls: device events become WiFiInfo updates in WiFiManager's
 * list, status events go to the single StatusCallBack, and data events are only logged.
 */
package com.ixtero.easylink.localjni;

import android.util.Log;

public class JniCallBack implements JniCbInterface {
	private static final String TAG = "Hi-App-JniCallBack";

	@Override
	public void devCb(String did, int act, String json) {
		WiFiInfo info = null;
		Log.e(TAG, "devCb-" + did + "," + act + "," + json);

		// Act 2 is a removal, so its json is not parsed and WiFiManager gets a null info; for any
		// other act, json without a DID is dropped.
		if (act != 2) {
			info = WiFiInfo.jsonParse(json);
			if (info == null)
				return;
		}
		WiFiManager.update(did, act, info);
	}

	@Override
	public void statusCb(int seq, int errcode, String did, String devId,
			String json) {
		Log.e(TAG, "statusCb-" + seq + "," + did + "," + errcode + "," + devId
				+ "," + json);
		WiFiManager.statusCb(seq, errcode, did, devId, json);
	}

	@Override
	public void dataCb(int seq, String did, String devId, String json) {
		Log.e(TAG, "dataCb-" + seq + "," + did + "," + devId + "," + json);
	}
}
