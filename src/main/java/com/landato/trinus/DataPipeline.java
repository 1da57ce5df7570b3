/*
 * Recycles a fixed pool of byte buffers between a filling thread and a processing thread. readQ
 * holds free buffers and processQ holds filled ones, each guarded by its own list lock plus a
 * separate wait object. A buffer moves from unqueueStreamToRead to queueStreamToProcess, then from
 * unqueueStreamToProcess back through queueStreamToRead.
 */
package com.landato.trinus;

import android.util.Log;

import java.nio.ByteBuffer;
import java.util.LinkedList;

public class DataPipeline {
	private static DataPipeline instance = null;
	LinkedList<ByteBuffer> readQ = new LinkedList<ByteBuffer>(), 
							processQ = new LinkedList<ByteBuffer>();
	public static int bufferSize = Consts.BUFFER_SIZE;
	Object processLock = new Object(), readLock=new Object();
					
	
	private DataPipeline(int bufferSize, int bufferLength) {
		Log.i(Consts.TAG, "Creating pipeline " + bufferSize);
		for (int i = 0; i < bufferSize; i++) {
			readQ.add(ByteBuffer.wrap(new byte[bufferLength]));
		}
	}
	
	/**
	 * The pool size comes from bufferSize at creation, so changing it afterwards only matters
	 * after end(); the default is one buffer of 1500000 bytes.
	 */
	public static synchronized DataPipeline getInstance() {
		if (instance == null) {
			instance = new DataPipeline(bufferSize, Consts.BUFFER_LENGTH);
		}
		return instance;
	}
	
	public void end() {
		instance = null;
	}
	
	public ByteBuffer unqueueStreamToRead() {
		ByteBuffer b = null;
		
		// Waits at most once; if woken or interrupted with the queue still empty, this returns
		// null, so callers must handle null.
		synchronized(readLock) {
			if (readQ.size() == 0)
				try {
					readLock.wait();
				} catch (InterruptedException e) {
				}
		}
		
		synchronized(readQ) {
			if (readQ.size() > 0)
				b = readQ.removeFirst();
		}
		return b;
	}
	
	public void queueStreamToRead(ByteBuffer b) {
		synchronized(readQ) {
			// Rewinds the buffer so the next filler writes from the start.
			b.position(0);
			readQ.addLast(b);
		}
		synchronized(readLock) {
			readLock.notify();
		}
	}
	
	public void queueStreamToProcess(ByteBuffer b) {
		synchronized(processQ) {
			processQ.addLast(b);
		}
		synchronized(processLock) {
			processLock.notify();
		}
	}

	public ByteBuffer unqueueStreamToProcess() {
		ByteBuffer b = null;
		
		synchronized(processLock) {
			if (processQ.size() == 0)
				try {
					processLock.wait();
				} catch (InterruptedException e) {
				}
		}
		
		synchronized(processQ) {
			if (processQ.size() > 0)
				b = processQ.removeFirst();
		}
		return b;
	}
	
	
}
