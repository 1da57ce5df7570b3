/*
 * Plain holder for the detected connection: network type, tethering flag, and local and source
 * IPs; toString leaves out sourceIp.
 */
package com.landato.trinus;

public class DetectedNetwork {
	public boolean tetheringMode = false;
	public String networkType;
	public String localIp;
	public String sourceIp;
	
	public DetectedNetwork(boolean tetheringMode, String networkType, String localIp, String sourceIp) {
		this.tetheringMode = tetheringMode;
		this.networkType = networkType;
		this.localIp = localIp;
		this.sourceIp = sourceIp;
	}
	
	public String toString() {
		return networkType + " " + tetheringMode + " " + localIp;
	}
}
