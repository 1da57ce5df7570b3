/*
 * Streams the latest head orientation to a connected peer. When the connection reports connected,
 * a DataDeliver thread polls SensorProcessor.getSensorData, packs the angles and speed bytes into
 * a fixed 31-byte message with deliverDataTrinus, and writes it, spacing sends by at least
 * msPerFrame milliseconds. end() clears active, which stops the loop, waits briefly for the thread
 * and closes the connection; a write failure reports to Manager and calls end().
 */
package com.landato.trinus.sensor;

import com.landato.trinus.Consts;
import com.landato.trinus.Manager;
import com.landato.trinus.network.ConnectionConsumer;
import com.landato.trinus.network.ConnectionManager;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class SensorServer implements ConnectionConsumer {

	Manager mng;
	
	boolean active = false;

	SensorProcessor sensorProcessor;
	ConnectionManager connection;
	DataDeliver deliverer = new DataDeliver();
	
	int msPerFrame;
	
	/**
	 * doubleToSingle returns this buffer's backing array, so each result is overwritten by the
	 * next call; deliverDataTrinus copies it at once with put.
	 */
	static ByteBuffer singleBuffer = ByteBuffer.wrap(new byte[4]);
	final static byte empty[] = {0,0,0,0};

    /**
     * 31 bytes: the command, three zeroed floats, three angle floats and six speed bytes.
     */
    ByteBuffer target = ByteBuffer.wrap(new byte[31]);
    
	public SensorServer(Manager pMng, SensorProcessor pSensorProcessor, int pMsPerFrame) {
		this.sensorProcessor = pSensorProcessor;
		this.msPerFrame = pMsPerFrame;
		this.mng = pMng;
	}
	
	@Override
	public void connected(ConnectionManager c) {
		this.connection = c;
		active = true;
		deliverer = new DataDeliver();
		deliverer.start();
	}

	@Override
	public void notConnected(String reason) {
		// closing the listener on a stop reports here too; only a running stream fails
		if (mng.isActive())
			mng.fail(reason, true, false);
	}
	
	public boolean isActive() {
		return active;
	}
	
	public void end() {
		active = false;
		try{
			if (deliverer != null && deliverer.isAlive()) {
				deliverer.join(200);
				deliverer.interrupt();
			}
		}catch(Exception e){}
		try{
			connection.end();
		}catch(Exception e){}
		
		mng.log("Sensor delivery server stopped");
	}

	
	/**
	 * Values within plus or minus 0.01 are sent as four zero bytes; otherwise the float's
	 * big-endian bytes are reversed (0 with 3, 1 with 2) into little-endian order.
	 */
	static byte[] doubleToSingle(double data) {
		byte result[];
		
		if (data < .01 && data > -.01) {
			result = empty;
		}
		else {
			((Buffer) singleBuffer).position(0);
			result = singleBuffer.putFloat((float)data).array();
			
			//reverse
			for (int i = 0; i < 2; ++i) {
	            byte tmp = result[i];
	            result[i] = result[3 - i];
	            result[3 - i] = tmp;
	        }
		}

		return result;
	}
	
    byte[] deliverDataTrinus(float[] sensorData, byte[] speedData) {

        ((Buffer) target).position(0);
        target.put(Consts.SEND_SENSOR);
        target.put(empty);
        target.put(empty);
        target.put(empty);
        
		target.put(doubleToSingle(sensorData[3]));
		target.put(doubleToSingle(sensorData[4]));
        target.put(doubleToSingle(sensorData[5]));
	        
		// Speed bytes 0 to 2 stay zero, since getSensorData fills only 3 to 5 of the zeroed local
		// array.
		target.put(speedData[0]);
		target.put(speedData[1]);
		target.put(speedData[2]);
		
		target.put(speedData[3]);
		target.put(speedData[4]);
		target.put(speedData[5]);

        return target.array();
    }
	
    class DataDeliver extends Thread{
		long elapsedTime;
        long lastSpeedDataTime = System.currentTimeMillis();
		
		@Override
		public void run() {
			mng.log("Starting sensor delivery server");
			boolean newData = false;

	        
	        float sensorData[] = new float[6]; 
	        byte speedData[] = new byte[6];
	        
			long time = System.currentTimeMillis();
			try {
				while(active){
					newData = sensorProcessor.getSensorData(sensorData, speedData);
					if(newData){
                        byte[] sendData = deliverDataTrinus(sensorData, speedData);

						try {
							connection.write(sendData, true);
						} catch (Exception e) {
							if (active) {
								// A peer reset is reported with a different message and a
								// different last flag from other write errors.
								if (e.toString().contains("reset by peer")) {
									mng.fail("Connection stopped by server", true,
											true);
								} else {
									mng.fail("Error delivering sensor data "
											+ e, true, false);
                                }
								e.printStackTrace();
							}						
							end();
						}
			        	// Example: with msPerFrame 16 and 5 ms spent since the last send, the
			        	// thread sleeps 11 ms.
			        	long totalTime = System.currentTimeMillis() - time;
			        	if(totalTime < msPerFrame){
			        		try {
								Thread.sleep(msPerFrame-totalTime);
							} catch (InterruptedException e) {
							}
			        	}

			        	time = System.currentTimeMillis();
					}
					else{
						// Polls every 3 ms while no new sample is ready.
						Thread.sleep(3);
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

}
