/*
 * Broadcasts a discovery request from a local address to a target address every 900 ms until end()
 * is called. It reuses the UDP manager's socket field and its write(), which sends to sourceIp.
 * setup() builds both addresses on the same port. begin() starts a thread that binds a
 * broadcast-enabled channel and sends in a loop. end() clears the volatile active flag so the loop
 * stops, then closes the socket through the superclass. Errors are reported to the consumer only
 * while still active, so failures caused by end() closing the socket stay silent.
 */
package com.landato.trinus.network;

import android.util.Log;

import com.landato.trinus.Consts;
import com.landato.trinus.DetectedNetwork;

import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.channels.DatagramChannel;

public class AutoDetectConnectionManager extends UDPConnectionManager {
	static final int SEND_DELAY=900;
	int port;
	volatile boolean active = false;

    public void setup(ConnectionConsumer consumer,DetectedNetwork net,int port,String name) {
    	this.name=name;
    	this.consumer=consumer;
    	this.port=port;
		localIp=new InetSocketAddress(net.localIp, port);
		sourceIp=new InetSocketAddress(net.sourceIp,port);
		Log.i("trinus","UDPConnection "+name);
    }
    
	public void begin() {
		Log.i("trinus","Broadcasting "+name+" from "+localIp+" to "+sourceIp);
		// Set here rather than in the thread, so that an end() before the thread runs still stops it.
		active = true;
		// localIp is null only when setup() has not run before begin().
		if (localIp==null)
			consumer.notConnected("Could not set autodetect IP, is network established?");
		else
			new Thread()
			{
				public void run()
				{
					try
					{
						DatagramChannel broadcastChannel = DatagramChannel.open();
						clientSocket = broadcastChannel.socket();
						clientSocket.setBroadcast(true);
						clientSocket.bind( localIp );
						// The flag is rechecked after each sleep, so the loop stops at most one
						// SEND_DELAY after end().
						while (AutoDetectConnectionManager.this.active) {
							Log.i("trinus","Sending discovery message "+AutoDetectConnectionManager.this.localIp);
							write(Consts.REQ_DATA, true);
							Thread.sleep(SEND_DELAY);
						}
						// frees the port also when end() came before the socket was bound
						broadcastChannel.close();
					}
					catch( BindException e )
					{
						if (AutoDetectConnectionManager.this.active) {
							Log.e("trinus", "Error "+name, e);
							consumer.notConnected("Error binding "+name+" connection. Try a different port. "+e);
						}
					}
					catch( Exception e )
					{
						if (AutoDetectConnectionManager.this.active) {
							Log.e("trinus", "Error "+name, e);
							consumer.notConnected("Error establishing "+name+" connection. "+e);
						}
					}
				}
			}.start();
	}
	
	public synchronized void end() {
		Log.i("trinus","Stopping discovery process");
		this.active = false;
		super.end();
		Log.i("trinus","Stopped discovery process");
	}
}
