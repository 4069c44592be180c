/*
 * Describes one networked unit and its sub-devices. It is built either from a native JSON report
 * or directly for demo entries. The JSON constructor fills fields leniently, leaving null or 0 for
 * keys it can't read. WiFiManager keeps these objects in its list and matches them by DID.
 */
package com.ixtero.easylink.localjni;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class WiFiInfo {
	public String DID = null;
	public int RID = 0;
	public String PLVer = null;
	public String CInfo = null;
	public int HType = 0;
	public int HState = 0;
	public String HCause = null;
	public String Uri = null;
	public String Barcode = null;
	public ArrayList<DevInfoLocal> devList = new ArrayList<DevInfoLocal>();
	public String ip = null;
	public int ConnPort = 0;

	/**
	 * A null json leaves every field at its default, so jsonParse returns null for it.
	 */
	private WiFiInfo(String json) {

		if (json == null) {
			return;
		}
		try {
			JSONTokener jsonMainParser = new JSONTokener(json);
			// If the top-level value is not a JSON object, this cast throws ClassCastException,
			// which passes to the caller.
			JSONObject jsonMainObject = (JSONObject) jsonMainParser.nextValue();

			DID = getString(jsonMainObject, "DID");
			RID = getInt(jsonMainObject, "RID");
			PLVer = getString(jsonMainObject, "PLVer");
			CInfo = getString(jsonMainObject, "CInfo");
			HType = getInt(jsonMainObject, "HType");
			HState = getInt(jsonMainObject, "HState");
			HCause = getString(jsonMainObject, "HCause");
			Uri = getString(jsonMainObject, "Uri");
			Barcode = getString(jsonMainObject, "Barcode");
			// Unlike the helpers, getJSONArray throws when devList is missing. Control then jumps
			// to the catch, so ip and ConnPort stay null and 0, while the fields read above keep
			// their values and an earlier DID still makes the object valid.
			JSONArray devLists = jsonMainObject.getJSONArray("devList");
			ip = getString(jsonMainObject, "ip");
			ConnPort = getInt(jsonMainObject, "ConnPort");

			if (devLists != null && devLists.length() != 0) {
				for (int i = 0; i < devLists.length(); i++) {
					// A non-object element throws here and ends the loop, and the devices added
					// before it are kept.
					JSONObject jsonDev = devLists.getJSONObject(i);
					String devId = getString(jsonDev, "devId");
					String Barcode = getString(jsonDev, "Barcode");
					int DevType = getInt(jsonDev, "DevType");
					int DState = getInt(jsonDev, "DState");
					DevInfoLocal dev = new DevInfoLocal(	devId,	Barcode, DevType,	DState);
					devList.add(dev);
				}
			}
		}

		catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// returns null when the json carries no DID
	public static WiFiInfo jsonParse(String json) {
		WiFiInfo info = new WiFiInfo(json);
		if (info.isValid())
			return info;
		else
			return null;
	}

	private boolean isValid() {
		if (DID == null)
			return false;
		return true;
	}

	/**
	 * Returns null instead of throwing when the key is missing or can't be read as a string.
	 */
	private static String getString(JSONObject jsonMain, String name) {
		try {
			return jsonMain.getString(name);
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * Returns 0 when the key is missing or not numeric, so a stored 0 can also mean "absent".
	 */
	private static int getInt(JSONObject jsonMain, String name) {
		try {
			return jsonMain.getInt(name);
		} catch (JSONException e) {
			return 0;
		}
	}

	@Override
	public String toString() {
		String str = "";
		str = str + "\nDID: " + DID + "\nHType: " + HType + "\nHState: " + HState + "\nBarcode: " + Barcode;

		for (DevInfoLocal dev : devList) {
			str = str + "\nDevType " +  dev.DevType + "\nBarcode " +  dev.Barcode + "\ndevId " + dev.devId;
		}
		return str;

	}

	/**
	 * Joins the prefix, idx and Dtype in decimal to make the DID, e.g. idx 3 with Dtype 2 gives
	 * "demodev32d". The single sub-device gets id "dev" plus that DID, a null barcode and state 0.
	 */
	public WiFiInfo(int idx, int HType , int Dtype){
		this.DID =  "demodev" + idx +  Dtype + "d";
		this.HType =  HType;
		DevInfoLocal dev = new DevInfoLocal("dev" + this.DID, null, Dtype, 0);
		devList.add(dev);
	}
	
	/**
	 * Same as above, but the DID is given directly, as WiFiManager.demoDev does.
	 */
	public WiFiInfo(String DID, int HType , int Dtype){
		this.DID =  DID;
		this.HType =  HType;
		DevInfoLocal dev = new DevInfoLocal("dev" + this.DID, null, Dtype, 0);
		devList.add(dev);
	}
	
}
