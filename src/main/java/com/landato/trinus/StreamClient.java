/*
 * Receives a framed video stream on its own max-priority thread once the connection layer reports
 * success through the ConnectionConsumer callbacks. setup must run first, because both callbacks
 * and the listener report through the stored manager. The listener loop runs while the shared
 * active flag is set. Each pass takes a free buffer from the DataPipeline read queue and reads a
 * 4-byte header, then either forwards a control command to the manager or reads the frame body
 * into the buffer. Filled buffers go to the processing queue and all others back to the read
 * queue. end clears the flag and interrupts the thread.
 */
package com.landato.trinus;

import com.landato.trinus.network.ConnectionConsumer;
import com.landato.trinus.network.ConnectionManager;

import java.net.SocketException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class StreamClient implements ConnectionConsumer{
    Manager mng;
	ConnectionManager connection;
	Thread listening=null;
	/**
	 * connected sets this flag and end clears it; the listener loop checks it on every pass and
	 * clears it again when the thread exits.
	 */
	boolean active=false;
	ConfigParams videoParams=null;
    DataPipeline dataPipeline;
	StreamListener listener;
	
	
	public void setup(Manager manager,ConfigParams videoParams){
		this.mng = manager;
		this.videoParams = videoParams;
	}

	@Override
	public void notConnected(String error) {
		mng.fail(error,true,false);
	}

	@Override
	public void connected(ConnectionManager connection) {
		mng.log("Connected video!");
		this.connection = connection;
		try{
			active=true;
			dataPipeline = DataPipeline.getInstance();
			listener =  new StreamListener();
			listener.setPriority(Thread.MAX_PRIORITY);
			Thread.sleep(500);
			listener.start();

		 

		}catch (Exception e) {
			mng.fail(e.getLocalizedMessage(),true,false);
		} 
	}
	
	/**
	 * Clears the flag before interrupting, so the listener's catch blocks see active as false and
	 * report nothing.
	 */
	public void end(){
		synchronized(StreamClient.this){
			active=false;
			synchronized(StreamClient.this){
				try{
					mng.log("Stopping stream");
					// The short pause lets the listener notice the cleared flag before the
					// interrupt; the log then reports whether the thread has actually stopped.
					Thread.sleep(100);
					try{
						if(listener!=null && listener.isAlive())
							listener.interrupt();
					}catch (Exception e) {
					}
					mng.log("Streaming client stopped "+(listener == null || !listener.isAlive()));
				}catch (Exception e) {
				
				}
			}
		}
	}
	
	class StreamListener extends Thread{
		ByteBuffer tmpBuffer = ByteBuffer.wrap(new byte[Consts.BUFFER_LENGTH]);

		/**
		 * headerBuffer wraps this same array, so readHeader can decode the bytes the connection
		 * has just written into it.
		 */
		byte [] headerData = new byte[4];
		ByteBuffer headerBuffer =ByteBuffer.wrap(headerData); 

		public void run() {
			boolean retry = true;
			mng.log("Listener running");
			try {
			// One request goes out before the loop, and one more after each buffer is handled, so
			// data is asked for one header at a time.
			requestData();
				while(active){
            		if(connection.available()>0){
            			ByteBuffer buffer =dataPipeline.unqueueStreamToRead();
            			// A null buffer means none is free; the loop sleeps and tries again
            			// without reading from the socket.
            			if(buffer!=null){
            				int size = readHeader(buffer);
            				// A zero or negative header carries no frame, so the buffer goes back
            				// to the read queue unused.
            				if(size>0){
            					
            					if(size>Consts.BUFFER_LENGTH){
            						//Header values above the max frame size carry a control command instead of a frame length
            						readCmd(size);
            						dataPipeline.queueStreamToRead(buffer);
            					}else{
            						// A positive read count sends the buffer on for processing;
            						// zero or less returns it to the read queue.
            						int read = readBody(buffer,size);
            						if(read>0)
            							dataPipeline.queueStreamToProcess(buffer);
            						else
            							dataPipeline.queueStreamToRead(buffer);	
            					}
            				}else{
            					dataPipeline.queueStreamToRead(buffer);	
            				}
            				requestData();
            				Thread.sleep(3);
            			}else{
            				
            				Thread.sleep(3);
            			}
            		}else{
    					Thread.sleep(3);
    				}
            		
            		
            	}
			} catch (SocketException se) {
				// Errors are reported only while active, so the exceptions caused by end
				// interrupting or closing the stream pass silently.
				if(active){
					if(se.toString().contains("reset by peer")){
						mng.fail("Connection stopped by server",true, true);
					}else{
						// The retry argument is false when the message mentions a closed socket;
						// otherwise it passes retry, which is always true here.
						mng.fail("Streaming video error "+se,se.toString().contains("closed")?false:retry, false);
					}
					se.printStackTrace();
				}
			} catch (Exception e) {
				if(active){
					mng.fail("Streaming video error "+e,true, false);
					e.printStackTrace();
				}
			}
			mng.log("Listener not running");
			active=false;
		}
		
		
		
		private void readCmd(int incomingData) {
			int value =  (incomingData&Consts.CMD_VALUE_MASK);
			// Shifting right by 24 moves the key bits in the top byte down into a small target id,
			// while the value mask keeps the lower part as the payload.
			int target=  (incomingData&Consts.CMD_KEY_MASK)>>24;
			mng.processCmd(target,value);
		}

		private void requestData() throws Exception {
			connection.write(Consts.REQ_DATA,true);
		}

		private int readHeader(ByteBuffer target) throws Exception {
			connection.readHeader(headerData);
			// The header bytes are also copied into the target buffer, which advances its position
			// by 4.
			target.put(headerData);
			((Buffer) headerBuffer).position(0);
			// ByteBuffer reads big-endian by default, so header bytes 00 00 10 00 decode to a
			// frame length of 4096.
			return headerBuffer.getInt();
		}
		
		private int readBody(ByteBuffer target,int length) throws Exception {
			return connection.readBody(target.array(),length);
		}

	}

	
}
