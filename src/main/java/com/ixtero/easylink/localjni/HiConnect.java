/*
 * Declares the JNI entry points of the native connection stack and loads the libraries behind
 * them. loadLibs loads four libraries in a fixed order. If one fails, the libraries after it are
 * skipped with no error raised, and a later native call then throws UnsatisfiedLinkError.
 */
package com.ixtero.easylink.localjni;

public class HiConnect {
	public static void loadLibs() {
		try {
			System.loadLibrary("himalloc");
			System.loadLibrary("hijson");
			System.loadLibrary("hiconnect");
			System.loadLibrary("hiconnect_jni");
		} catch (java.lang.UnsatisfiedLinkError e) {
		}
	}

	/* 网络管理 */
	public native static int start(String ip, JniCallBack cb);

	public native static int finish();

	/* 控制 */
	public native static int control(String did, String devId, String json);

	/* 数据 */
	public native static int getData(String did, String devId, String json);

	/* 管理 */
	public native static int reset(String did);

	public native static int update(String did, int web);

	public native static int updateHost(String did, String host, int port);

	/* 绑定 */
	public native static int bindGW(String did, String gw_did, int port);

	public native static int research();

	/* native config. */
	public native static int smartConfig(int SmartMethod, String ssid, int ssidLen, String password, int passwordLen);

	public native static int smartStop();
}
