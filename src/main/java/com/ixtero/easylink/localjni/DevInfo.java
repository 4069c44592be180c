/*
 * Holds one device's id, type, state, version, rid and config, and prints them as multi-line text
 * with a label for the type.
 */
package com.ixtero.easylink.localjni;

public class DevInfo {
	public String devId;
	public int devType;
	public int hstate;
	public String ver;
	public int rid;
	public String hconfig;

	public DevInfo(String devId, String ver, String hconfig, int dev_type,
			int hstate, int rid) {
		this.devId = devId;
		this.ver = ver;
		this.hconfig = hconfig;
		this.hstate = hstate;
		this.devType = dev_type;
		this.rid = rid;
	}

	public String toString() {

		return "devId: " + devId + "\n" + "devType: " + devType + "--" + getDevName(devType) + "\nhstate: " + hstate + "\n" + "ver: " + ver + "\n" + "rid: " + rid + "\n" + "hconfig: " + hconfig;
	}


	/**
	 * Only codes 1, 2 and 9 have labels; any other code, 0 included, gives an empty string.
	 */
	public String getDevName(int type){
		if(type == 1){
			return "Cond";
		}
		if(type == 2){
			return "fridge";
		}
		if(type == 9){
			return "Wash";
		}
		return "";
	}
}
