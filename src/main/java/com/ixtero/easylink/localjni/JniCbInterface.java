/*
 * The three event methods handed to the native stack: device, status and data.
 */
package com.ixtero.easylink.localjni;

public interface JniCbInterface {
	void devCb(String did, int act, String json);

	void statusCb(int seq, int errcode, String did, String devId, String json);

	void dataCb(int seq, String did, String devId, String json);
}
