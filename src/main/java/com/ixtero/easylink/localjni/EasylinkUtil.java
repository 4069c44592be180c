/*
 * Static entry points for the app. Each call forwards to WiFiManager or HiConnect and returns that
 * int result unchanged. Callbacks registered here hear of the device-list changes that follow
 * easylink_StartStatck.
 */
package com.ixtero.easylink.localjni;

public class EasylinkUtil {
	static {
		HiConnect.loadLibs();
	}

	public static void easylink_registerDevCallback(DevCallBack devCb) {
		WiFiManager.regDevCb(devCb);
	}

	public static void easylink_deRegisterDevCallback(DevCallBack devCb) {
		WiFiManager.cancelDevCb(devCb);
	}

	public static int easylink_StartStatck(String ip) {
		return WiFiManager.start(ip);
	}

	public static int easylink_StopStatck() {
		return HiConnect.finish();
	}

	// control device.
	public static int easylink_controlDevice(String DID, String devId, String json) {
		return HiConnect.control(DID, devId, json);
	}

	// smart config start.
	public static int easylink_StartDeviceSmartConfig(String ssid, int ssid_len, String password, int password_len) {
		// Always sends 0 as the smart-config method; both lengths are passed as given and are not
		// taken from the strings.
		return HiConnect.smartConfig(0, ssid, ssid_len, password, password_len);
	}

	// smart config stop.
	public static int easylink_StopDeviceSmart() {
		return HiConnect.smartStop();
	}

	public static int easylink_setDeviceToUnconfiged(String did) {
		return HiConnect.reset(did);
	}
}
