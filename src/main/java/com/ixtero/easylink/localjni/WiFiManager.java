/*
 * Keeps the process-wide list of known units and their listeners, guarded by the class lock. start
 * runs the native stack with a new JniCallBack and clears the list on success. Device events then
 * arrive through update, which edits the list and notifies every DevCallBack. Status events go to
 * the single StatusCallBack.
 */
package com.ixtero.easylink.localjni;

import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;

public class WiFiManager {

	private static final String TAG = "Hi-App-WiFiManager";

	private static ArrayList<WiFiInfo> mWiFiList = new ArrayList<WiFiInfo>();
	private static ArrayList<DevCallBack> mDevcbList = new ArrayList<DevCallBack>();
	private static StatusCallBack mStatusCb = null;

	public static int start(String ip) {
		JniCallBack cb = new JniCallBack();
		// The list is cleared only when the native start returns 0; on failure the old entries
		// stay and the error code is returned.
		int ret = HiConnect.start(ip, cb);

		if (ret == 0) {
			synchronized (WiFiManager.class) {
				mWiFiList.clear();
			}
		} else
			return ret;
		return 0;
	}

	public static void regDevCb(DevCallBack devcb) {
		if (devcb == null)
			return;

		synchronized (WiFiManager.class) {
			// 查重
			for (DevCallBack cb : mDevcbList) {
				if (cb == devcb)
					return;
			}

			mDevcbList.add(devcb);
		}
	}

	public static void cancelDevCb(DevCallBack devcb) {
		boolean find = false;

		if (devcb == null)
			return;

		synchronized (WiFiManager.class) {
			for (DevCallBack cb : mDevcbList) {
				if (cb == devcb) {
					find = true;
					break;
				}
			}

			if (find) {
				mDevcbList.remove(devcb);
			}
		}
	}

	/**
	 * Replaces any earlier listener; null turns forwarding off, because statusCb checks for it.
	 */
	public static void setStatusCb(StatusCallBack statusCb) {
		mStatusCb = statusCb;
	}

	public static boolean check(String did) {
		synchronized (WiFiManager.class) {
			for (WiFiInfo info : mWiFiList) {
				if (info.DID.equals(did)) {
					return true;
				}
			}
		}

		return false;
	}

	public static ArrayList<WiFiInfo> getList() {
		// Returns a copy, so callers can iterate it without the lock, but its WiFiInfo objects are
		// the same ones the list holds.
		ArrayList<WiFiInfo> list = new ArrayList<WiFiInfo>();

		synchronized (WiFiManager.class) {
			for (WiFiInfo info : mWiFiList) {
				list.add(info);
			}
		}

		return list;
	}

	public static String getGateway() {
		synchronized (WiFiManager.class) {
			for (WiFiInfo info : mWiFiList) {
				// Returns the first match in list order, or null when no entry has this HType.
				if (info.HType == 0xFE) {
					return info.DID;
				}
			}

		}

		return null;
	}

	public static void update(String did, int act, WiFiInfo info) {
		boolean flush = false;
		synchronized (WiFiManager.class) {
			Iterator<WiFiInfo> it = mWiFiList.iterator();
			while (it.hasNext()) {
				WiFiInfo winfo = it.next();
				if (winfo.DID.equals(did)) {
					// Breaking right after remove means the iterator is never advanced after the
					// list has changed.
					mWiFiList.remove(winfo);
					flush = true;
					Log.e(TAG, "remove:" + did);
					break;
				}
			}

			// act 2 removes the device; otherwise the device is added (0) or replaced (1)
			if (act == 2) {
				// A removal for an unknown DID notifies no one; for a known DID, listeners get act
				// 2 with the null info from JniCallBack.
				if (flush == false)
					return;
			} else {
				// The act listeners see comes from the list, not from the native side: for
				// example, a native act 0 for a DID already listed reaches them as 1.
				if (flush)
					act = 1;
				else
					act = 0;

				mWiFiList.add(info);
			}
			Log.e(TAG, "wifi state: " + act + "," + info);
		}

		synchronized (WiFiManager.class) {
			// Listeners run with the class lock held, so WiFiManager calls from other threads wait
			// until every listener returns.
			for (DevCallBack cb : mDevcbList) {
				cb.devCb(act, info);
			}
		}

	}

	public static void statusCb(int seq, int errcode, String did, String devId,
			String json) {
		if (mStatusCb != null) {
			mStatusCb.statusCb(seq, errcode, did, devId, json);
		}
	}
	/**
	 * Adds a fixed entry with HType 0xFE, so getGateway then returns its DID; existing entries are
	 * not checked for the same DID.
	 */
	public static void demoDev(){
		synchronized (WiFiManager.class) {
		WiFiInfo info = new WiFiInfo("86100c00a0050010000000054d101a7b", 0xFE, 0x98);
		mWiFiList.add(info);
		}
	}
}
