/*
 * Runs a high-priority thread that takes compressed frames from the shared DataPipeline, decodes
 * them with BitmapFactory, passes each bitmap to the surface and hands the buffer back to the
 * pipeline for refilling. Bitmap reuse follows a small state machine in inBitmapRender. State 0
 * means no reuse; state 1 means the two reusable buffers must be allocated from the next decoded
 * frame's size; state 2 means frames decode into those two buffers in turn. begin starts the
 * thread and end stops it through the active flag. sizeReset drops the buffers so the next frame
 * allocates them again.
 */
package com.landato.trinus.video;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import com.landato.trinus.Consts;
import com.landato.trinus.DataPipeline;
import com.landato.trinus.Manager;
import com.landato.trinus.sensor.SensorProcessor;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Image stream processor
 * It decodes the incoming image stream into bitmaps and hands them to the surface
 */
@SuppressLint("NewApi")
public class ImageProcessor extends Thread {
	Manager mng;
	DataPipeline dataPipeline;
	StreamedSurfaceInt surface;
	boolean active = true;
	boolean frameSkip = false;
	boolean qualityOverSpeed = true;
	BitmapFactory.Options options = new BitmapFactory.Options();
	Bitmap bitmapBuffer;
	Bitmap bitmapBufferSecondary;
	boolean usingSecondBuffer;
	Bitmap currentBuffer = null;
	Bitmap currentBitmap = null;
	int inBitmapRender = 0;
	boolean motionBoost = false;
	Bitmap.Config bitmapConfig = Bitmap.Config.RGB_565;
	int wait = 1;

	public ImageProcessor(StreamedSurfaceInt s, Manager m, boolean frameSkip,boolean qualityOverSpeed, boolean motionBoost) {
		mng = m;
		surface = s;
		this.frameSkip = frameSkip;
		this.motionBoost = motionBoost;
		this.qualityOverSpeed = qualityOverSpeed;
		bitmapConfig = Bitmap.Config.ARGB_8888;
		options.inDither = qualityOverSpeed;
		options.inSampleSize = 1;
		options.inScaled = false;
		inBitmapRender = 0;
		options.inPreferredConfig = bitmapConfig;
		if (Build.VERSION.SDK_INT >= 10)
			options.inPreferQualityOverSpeed = qualityOverSpeed;

		// Bitmap reuse through inBitmap needs API 11, so older devices stay in state 0.
		if (Build.VERSION.SDK_INT >= 11) {
			inBitmapRender = 1;
			m.log("Using bitmap buffer");
		} else
			m.log("NOT using bitmap buffer");

	}

	public void begin() {
		active = true;
		start();
	}

	public void end() {
		active = false;
		synchronized (this) {
			try {
				// Waits up to a second for run to leave its loop, then interrupts it to break a
				// pending sleep, and waits 500 ms more if the thread is still alive.
				join(1000);
			} catch (Exception e) {
			}
			interrupt();
			if (isAlive())
				try {
					Thread.sleep(500);
					mng.log("waiting image processor death");
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			mng.log("Image processor stopped " + !isAlive());
		}

	}

	public void run() {
		mng.log("Image processor running");
		dataPipeline = DataPipeline.getInstance();
		this.setPriority(Thread.MAX_PRIORITY);

		long lastTime = System.currentTimeMillis();
		while (active) {
			ByteBuffer b = dataPipeline.unqueueStreamToProcess();
			if (b != null) {
				((Buffer) b).position(0);
				// The first 4 bytes give the compressed length, and the image data follows at
				// offset 4.
				int size = b.getInt();
				try {
					// When frame skipping is on and the surface is still busy, the frame is
					// dropped without decoding and its buffer is returned.
					if (!surface.isReady() && frameSkip) {
						dataPipeline.queueStreamToRead(b);
						Thread.yield();
						continue;
					}

					if (motionBoost && bitmapBuffer != null && SensorProcessor.motion > Consts.MOTION_BOOST_THRESHOLD) {
						// Under strong motion, a sample size of 2 decodes at half width and half
						// height, so a 1280x720 frame becomes 640x360; this applies only once the
						// buffers exist.
						options.inSampleSize = 2;
					} else {
						options.inSampleSize = 1;
					}

					try {
						currentBuffer = ((!usingSecondBuffer) ? bitmapBuffer : bitmapBufferSecondary);
						if (currentBuffer != null) {
							// Holding the target bitmap's lock keeps sizeReset from recycling it
							// while the decoder writes into it.
							synchronized (currentBuffer) {
								options.inBitmap = currentBuffer;
								currentBitmap = BitmapFactory.decodeByteArray(b.array(), 4, size, options);
							}
						}
						else
						{
							options.inBitmap = null;
							currentBitmap = BitmapFactory.decodeByteArray(b.array(), 4, size, options);
						}
						// Alternating the targets lets the surface read the last frame while the
						// next one decodes into the other buffer.
						usingSecondBuffer = !usingSecondBuffer;
					} catch (Exception e) {
						mng.log(options.inSampleSize + " Could not decode frame " + e);
						// A failed decode into a reused bitmap drops back to state 1, so the
						// buffers are reallocated at the next frame's size; a failure at sample
						// size 2 turns motion boost off for good.
						if (inBitmapRender == 2)
							inBitmapRender = 1;
						if (options.inSampleSize == 2) {
							motionBoost = false;
							mng.log("Disabling motionBoost (not supported)");
							options.inSampleSize = 1;
						}
						dataPipeline.queueStreamToRead(b);
						continue;
					}
					if (inBitmapRender == 0 && currentBitmap != null) {
						currentBitmap.recycle();
						currentBitmap = null;
					}
					if (currentBitmap != null) {
						// The first frame decoded without reuse sets the size of both buffers, and
						// later frames decode into them.
						if (inBitmapRender == 1) {
							if (bitmapBuffer != null)
								bitmapBuffer.recycle();
							if (bitmapBufferSecondary != null)
								bitmapBufferSecondary.recycle();
							bitmapBuffer = Bitmap.createBitmap(currentBitmap.getWidth(), currentBitmap.getHeight(), bitmapConfig);
							bitmapBufferSecondary = Bitmap.createBitmap(currentBitmap.getWidth(), currentBitmap.getHeight(), bitmapConfig);
							options.inBitmap = bitmapBuffer;
							options.outWidth = bitmapBuffer.getWidth();
							options.outHeight = bitmapBuffer.getHeight();
							inBitmapRender = 2;
							mng.log("In bitmap rendering");
						}
						boolean resized = true;
						dataPipeline.queueStreamToRead(b);
						surface.update(currentBitmap, inBitmapRender != 2, resized);
					} else
						// a frame that decodes to nothing hands its buffer back too
						dataPipeline.queueStreamToRead(b);

				} catch (Exception e1) {
					mng.log("Unexpected error processing stream, skipping frame " + e1);
					e1.printStackTrace();
				}
			} else
				try {
					Thread.sleep(3);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
		}
		if (bitmapBuffer != null)
			bitmapBuffer.recycle();
		mng.log("Image processor stopping");
	}

	public void sizeReset() {
		Log.i("trinus", "Size reset");
		// Each buffer is recycled under its own monitor, which decoding and texture upload hold.
		if (bitmapBuffer != null)
			synchronized (bitmapBuffer) { bitmapBuffer.recycle(); }
		bitmapBuffer = null;
		if (bitmapBufferSecondary != null)
			synchronized (bitmapBufferSecondary) { bitmapBufferSecondary.recycle(); }
		bitmapBufferSecondary = null;
		options.inBitmap = null;
		if (inBitmapRender == 2)
			inBitmapRender = 1;
	}
}
