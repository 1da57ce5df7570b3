/*
 * Listens on a local UDP port and replies to the first sender it hears from. begin() binds a
 * channel socket on a background thread and signals the consumer right after binding. readByte()
 * records the sender as sourceIp when none is set, and write() sends to that address. readHeader()
 * takes one datagram, and readBody() reassembles a frame split across indexed datagrams into the
 * caller's buffer. Reads block unless setLowTimeout() set a 60 ms timeout, after which a timeout
 * makes them return 0.
 */
package com.landato.trinus.network;

import android.util.Log;

import com.landato.trinus.DetectedNetwork;

import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.channels.DatagramChannel;

public class UDPConnectionManager  extends ConnectionManager {
	ConnectionConsumer consumer;
	
	String name;
    DatagramChannel    channel = null;
    DatagramSocket clientSocket = null;

	public InetSocketAddress localIp=null;
	public InetSocketAddress sourceIp=null;

    public void setup(ConnectionConsumer consumer,DetectedNetwork net,int port,String name) {
    	this.name=name;
    	this.consumer=consumer;
		localIp=new InetSocketAddress(net.localIp, port);
		// Cleared so that the next readByte() learns the peer address.
		sourceIp=null;
		Log.i("trinus","UDPConnection "+name);
    }
    
    public void setLowTimeout() {
		if (clientSocket != null) {
			try {
				clientSocket.setSoTimeout(60);
			} catch (SocketException e) {
				Log.w("trinus", "Could not set timout");
			}
		}
    }
    /**
     * Each call sends b as one datagram to sourceIp; flush has no effect here.
     */
    public void write(byte[] b, boolean flush) throws Exception {
    	DatagramPacket pack=new DatagramPacket(b,b.length,sourceIp);
    	clientSocket.send(pack);
    }
    public void write(byte[] b, boolean flush, InetSocketAddress newIp) throws Exception {
    	DatagramPacket pack=new DatagramPacket(b,b.length,newIp);
    	clientSocket.send(pack);
    }
    /**
     * One-byte buffer reused by every readByte() call.
     */
    byte[] buffer = new byte[1];
    public int readByte() throws Exception{
		DatagramPacket pack=new DatagramPacket(buffer,buffer.length);
		clientSocket.receive(pack);
		if (sourceIp==null)
			sourceIp=new InetSocketAddress(pack.getAddress(), pack.getPort() );
    	return buffer[0]&0xFF;
    }
    public byte[] readBytes() throws Exception {
    	return null;
    }
    
    int packetBufferSize = 65000;
    int packetHeaderSize = 3;
    /**
     * Returns buffer.length whatever the datagram's real length, or 0 on timeout; a longer
     * datagram is truncated to fit.
     */
    public int readHeader(byte[] buffer) throws Exception{
		DatagramPacket pack=new DatagramPacket(buffer,buffer.length);
		try {
            clientSocket.receive(pack);
		} catch (SocketTimeoutException e) {
			return 0;
		}
		return buffer.length;
    }
    public int readBody(byte[] buffer, int total) throws Exception{
		// Each datagram carries up to 64997 payload bytes after a 3-byte header; for example,
		// total 100000 gives ceil(100000/64997) = 2 packets.
		int expectedPackets=(int) Math.ceil(((float)total) / (packetBufferSize-packetHeaderSize));
		int totalRead=0;
		for (int i=0;i<expectedPackets;i++) {
			try {
				byte[] packetBuffer = new byte[packetBufferSize];
				DatagramPacket pack=new DatagramPacket(packetBuffer,packetBuffer.length);
	            clientSocket.receive(pack);
	            //Get order parameter from 1st byte and dimension from the other 2
	            byte order=packetBuffer[0];
	            // Every packet except the last is taken as full. The last reads its length from
	            // header bytes 1 and 2, high byte first; for example, 0x01,0x2C gives 300.
	            int size=packetBufferSize-packetHeaderSize;
	            if (i==expectedPackets-1)
	            	size=(0xFF & packetBuffer[1])*256 + (0xFF & packetBuffer[2]); 
	            // Placement follows the packet's own index, so arrival order does not matter, and
	            // the +4 matches the TCP body offset; for example, order 1 starts at 64997+4 =
	            // 65001.
	            int offset=(packetBufferSize-packetHeaderSize)*order+4;
	            // A negative index, an oversized length or an overrun of the caller's buffer drops
	            // the whole frame with 0.
	            if (order<0 || size>packetBufferSize-packetHeaderSize || offset+size>buffer.length)
	            	return 0;
	            System.arraycopy(packetBuffer, packetHeaderSize, buffer,offset, size);
	            totalRead+=size;
			} catch (SocketTimeoutException e) {
				return 0;
			}
		}
		return totalRead;
    }

    public void begin() {
		Log.i("trinus","Listening "+name+" at "+localIp);
		final ConnectionManager manager=this;
		new Thread()
		{
			public void run()
			{
				try
				{
		            channel = DatagramChannel.open();
		            clientSocket = channel.socket();
		            // Lets the port be bound again right after an earlier socket on it was closed.
		            clientSocket.setReuseAddress(true);
		            clientSocket.bind(localIp);
					Log.i("trinus","Connected "+name);
	                // Reported as connected once bound, before any peer has sent anything.
	                consumer.connected(manager);
				}catch (BindException e) {
					Log.e("trinus","Error "+name,e);
	                consumer.notConnected("Error binding "+name+" connection. Try a different port. "+e);
				}catch (Exception e) {
					Log.e("trinus","Error "+name,e);
	                consumer.notConnected("Error establishing "+name+" connection. "+e);
				}
			}
		}.start();
    }

	@Override
	public int available() {
		return 0;
	}
	/**
	 * Each step is tried separately and only logged on failure. The fields are then nulled so a
	 * repeated end() does nothing and begin() can open fresh ones.
	 */
	public synchronized void end() {
		try {
			if (clientSocket != null)
				clientSocket.disconnect();
		} catch (Exception e) {
			Log.w("trinus", name+" disconnect error "+e);
		}
		try {
			if (clientSocket != null)
				clientSocket.close();
		} catch (Exception e) {
			Log.w("trinus", name+" close error "+e);
		}
		clientSocket = null;
		try {
			if (channel != null)			
				channel.close();
		} catch (Exception e) {
			Log.w("trinus", name+" close error "+e);
		}
		channel = null;
	}
	public String getName() {
		return name;
	}
}
