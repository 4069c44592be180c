/*
 * App-side listener that WiFiManager passes each native status event to, unchanged.
 */
package com.ixtero.easylink.localjni;

public interface StatusCallBack {
	void statusCb(int seq, int errcode, String did, String devId, String json);
}
