/*
 * Serves a single TCP client. begin() listens on the local IP and port on a background thread,
 * accepts one connection, stores its streams and hands this manager to the consumer. Reads block
 * on the input stream and write() goes through the output stream. Both stream fields stay null
 * until a client is accepted. end() sends an end request to the peer, then closes the streams, the
 * client socket and the server socket, ignoring each failure.
 */
package com.landato.trinus.network;

import android.util.Log;

import com.landato.trinus.Consts;
import com.landato.trinus.DetectedNetwork;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class TCPConnectionManager  extends ConnectionManager {
	ConnectionConsumer consumer;
	
	String ipAddressStr=null;
	int port=-1;

	String name;
	ServerSocket server = null;
	InputStream inStream = null;
	OutputStream outStream = null;
	Socket clientSocket = null;

    public void setup(ConnectionConsumer consumer,DetectedNetwork net,int port,String name) {
    	this.consumer=consumer;
    	ipAddressStr=net.localIp;
    	this.port=port;
    	this.name=name;
    }
    
    /**
     * Leaves the socket without a read timeout, so TCP reads block until data arrives or the peer
     * closes.
     */
    public void setLowTimeout() {
    }
    
    public void write(byte[] b, boolean flush) throws Exception {
		outStream.write(b);
		if (flush)
			outStream.flush();
    }
    
    public int read(byte [] buffer) throws Exception{
		return inStream.read(buffer, 0, buffer.length);
    }
    public int readByte() throws Exception{
    	return inStream.read();
    }
    /**
     * At least one blocking read of up to 10 bytes happens, then reading continues only while
     * bytes are already buffered, so the result is whatever has arrived so far.
     */
    public byte[] readBytes() throws Exception {
    	byte[] buffer=new byte[10];
    	ByteArrayOutputStream baos = new ByteArrayOutputStream();
    	do {
    		int read=inStream.read(buffer);
        	if (read>0)
        		baos.write(buffer,0,read);
    	} while (inStream.available()>0);
    	return baos.toByteArray();
    }
    
    /**
     * Stops early once nothing more is buffered, so it may return fewer than buffer.length bytes.
     * A -1 from the stream adds nothing to the count.
     */
    public int readHeader(byte[] buffer) throws Exception {
		int read = 0;
		do {
			int nread=inStream.read(buffer, read,buffer.length-read);
			if (nread>0)
				read+=nread;
		} while (read < buffer.length && inStream.available() > 0);
		return read;
	}
    
    public int readBody(byte buffer[], int total) throws Exception{
		int read = 0;
		do {
    		// Bytes land after a 4-byte prefix, so the buffer must hold total+4 bytes; for
    		// example, total 10 fills indices 4 to 13.
    		int nread = inStream.read(buffer, read+4, total-read);
    		if (nread < 0)
    			throw new EOFException(name+" connection closed by the peer");
    		read += nread;
    	} while (read<total);
		return read;
    }
    
    public int read(byte[] buffer, int index, int len) throws Exception{
		return inStream.read(buffer, index, len);
    }
    
    public int available() {
    	try {
			return inStream.available();
		} catch (IOException e) {
			e.printStackTrace();
		}
    	return 0;
    }
    
	public void begin() {
		Log.i("trinus","Waiting for "+name+" connection at "+ipAddressStr+":"+port+".");
		final ConnectionManager manager=this;
		new Thread()
		{
			public void run()
			{
				try
				{
					// With a backlog of 1 and a single accept(), only the first client is served.
					server = new ServerSocket(port, 1, InetAddress.getByName(ipAddressStr));
		            // These arguments rank latency highest, bandwidth second and connection time
		            // last.
		            server.setPerformancePreferences(0, 2, 1);
					clientSocket = server.accept();
					Log.i("trinus",name+" received connection from "+clientSocket.getRemoteSocketAddress());
					// Disables Nagle's algorithm so small writes go out at once.
					clientSocket.setTcpNoDelay(true);
					inStream=clientSocket.getInputStream();
					outStream=clientSocket.getOutputStream();
					Log.i("trinus","Connected "+name);
	                consumer.connected(manager);
				}
				catch( BindException e )
				{
	                consumer.notConnected("Error binding "+name+" connection ("+ipAddressStr+":"+port+"). Try a different port. "+e);
				}
				catch( Exception e )
				{
	                consumer.notConnected("Error establishing "+name+" connection. "+e);
				}
			}
		}.start();
	}
	/**
	 * REQ_END is sent while the output stream is still open; before a connection exists the failed
	 * write is swallowed. Closing the server makes a pending accept() throw, and the begin thread
	 * then reports that as a failure.
	 */
	public synchronized void end() {
		synchronized (this) {
			Log.i("trinus","Stopping "+name+" connection");
			try {
				write(Consts.REQ_END,true);
			} catch (Exception e1) {}
			try {
				if (inStream!=null) {
					try { inStream.close(); } catch (Exception e) {}
					inStream=null;
				}
				try {
					if (outStream!=null)
						outStream.close();
					outStream=null;
				} catch (Exception e) {}
				if (clientSocket!=null) {
					try { clientSocket.shutdownInput(); } catch (Exception e) {}
					try { clientSocket.shutdownOutput(); } catch (Exception e) {}
					try { clientSocket.close(); } catch (Exception e) {}
					clientSocket=null;
				}
				if (server!=null) {
					try { server.close(); } catch (Exception e) {}
					server=null;
				}
				Log.i("trinus",name+" connection stopped");
			} catch (Exception e) {}
		}
	}
	public String getName() {
		return name;
	}
}
