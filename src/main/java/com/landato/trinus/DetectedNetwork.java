package com.landato.trinus;

public class DetectedNetwork {
	public boolean tetheringMode = false;
	public String networkType;
	public String localIp;
	public String sourceIp;
	
	/**
	 * careIp is stored as sourceIp.
	 */
	public DetectedNetwork(boolean tetheringMode, String networkType, String localIp, String careIp) {
		this.tetheringMode = tetheringMode;
		this.networkType = networkType;
		this.localIp = localIp;
		this.sourceIp = careIp;
	}
	
	/**
	 * sourceIp is not included.
	 */
	public String toString() {
		return networkType + " " + tetheringMode + " " + localIp;
	}
}
