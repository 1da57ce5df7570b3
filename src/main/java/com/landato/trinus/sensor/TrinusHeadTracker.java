/*
 * Feeds gyroscope and accelerometer events into a SensorFusion. Once the fusion yields an
 * orientation, it converts it to degrees and passes a six-value array to the SensorProcessor.
 * startTracking resets the fusion before registering both sensors at the fastest rate, and
 * stopTracking unregisters before clearing it. resetTracker only sets a flag; the next orientation
 * becomes the zero for yaw and roll.
 */
package com.landato.trinus.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Head tracker of sensor type A: gyroscope and accelerometer through a SensorFusion without
 * magnetometer, handed to the SensorProcessor in the layout of its own listener.
 */
public class TrinusHeadTracker implements SensorEventListener {
	SensorManager sensorManager;
	SensorProcessor processor;
	SensorFusion fusion = new SensorFusion();
	boolean reset = false;
	private float[] orientation = new float[3];
	/**
	 * The same array is filled and passed on for every event; only indices 3 to 5 are written, so
	 * 0 to 2 stay zero.
	 */
	private float[] outputData = new float[6];
	/**
	 * Offsets for indices 3 and 4, taken at the first orientation after resetTracker.
	 */
	private float[] centeredData = new float[2];

	TrinusHeadTracker(SensorManager sensorManager, SensorProcessor processor) {
		this.sensorManager = sensorManager;
		this.processor = processor;
	}

	public static TrinusHeadTracker createFromContext(Context context, SensorProcessor processor) {
		return new TrinusHeadTracker((SensorManager) context.getSystemService(Context.SENSOR_SERVICE), processor);
	}

	public void startTracking() {
		fusion.start(true, false);
		sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE), SensorManager.SENSOR_DELAY_FASTEST);
		sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_FASTEST);
	}

	public void stopTracking() {
		sensorManager.unregisterListener(this);
		fusion.stop();
	}

	public void resetTracker() {
		reset = true;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
			fusion.setGyr(event.values, event.timestamp);
		} else if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			fusion.setAcc(event.values);
		}
		if (!fusion.getOrientation(orientation)) {
			return;
		}
		outputData[3] = orientation[0] * SensorProcessor.TO_DEG;
		// Adding 90 shifts the roll so that a fused roll of -pi/2, which is -90 degrees, is sent
		// as 0.
		outputData[4] = orientation[2] * SensorProcessor.TO_DEG + 90;
		outputData[5] = orientation[1] * SensorProcessor.TO_DEG;
		// The flag is read and cleared on the sensor thread. Centering takes the first orientation
		// after it, and pitch at index 5 is never centered.
		if (reset) {
			reset = false;
			centeredData[0] = outputData[3];
			centeredData[1] = outputData[4];
		}
		outputData[3] -= centeredData[0];
		outputData[4] -= centeredData[1];
		processor.addData(outputData);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
