/*
 * Holds one sub-device parsed from a devList element in WiFiInfo: its id, barcode, type and state,
 * with a one-line comma-separated text form.
 */
package com.ixtero.easylink.localjni;

public class DevInfoLocal {
	
    public String devId;
    public String Barcode;
    public int DevType;
    public int DState;
	
	private static final String TAG = "smart-DevInfoLocal";
	
	public DevInfoLocal(String devId, String Barcode, int DevType, int DState){
		this.devId = devId;
		this.Barcode = Barcode;
		this.DevType = DevType;
		this.DState = DState;
	}
	
	public String toString(){
		return "devId-" + devId + ",Barcode-" + Barcode + ",DevType: " +  DevType + ",DState: " +  DState;
	}
}
