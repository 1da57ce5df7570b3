/*
 * Common transport contract for TCP and UDP. setup() stores the settings, begin() connects on its
 * own thread and reports through the consumer, reads and writes follow, and end() releases the
 * sockets.
 */
package com.landato.trinus.network;

import com.landato.trinus.DetectedNetwork;

public abstract class ConnectionManager {
	public abstract void setup(ConnectionConsumer consumer,DetectedNetwork net,int port,String name);
	public abstract void setLowTimeout();
	public abstract void write(byte[] b, boolean flush) throws Exception;
	public abstract int  readByte() throws Exception;
	public abstract byte[] readBytes() throws Exception;	
	public abstract int readHeader(byte[] buf) throws Exception;
	/**
	 * Both implementations write body bytes starting at index 4 of buf.
	 */
	public abstract int readBody(byte[] buf, int total) throws Exception;
	public abstract int available();
	public abstract void begin();
	public abstract void end();
	public abstract String getName();
}
