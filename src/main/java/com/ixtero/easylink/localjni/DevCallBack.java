/*
 * Receives each device-list change action from WiFiManager, with the affected WiFiInfo.
 */
package com.ixtero.easylink.localjni;

public interface DevCallBack {
	void devCb(int act, WiFiInfo wifi);
}
