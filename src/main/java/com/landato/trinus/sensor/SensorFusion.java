package com.landato.trinus.sensor;

import android.hardware.SensorManager;

/**
 * Orientation from accelerometer, magnetometer and gyroscope, as azimuth, pitch and roll in radians
 * like SensorManager.getOrientation. Accelerometer and magnetometer give an absolute orientation;
 * with the gyroscope its rates are integrated between timestamps and blended with those angles
 * (a complementary filter). Without the magnetometer the azimuth comes from the gyroscope alone.
 */
public class SensorFusion {
	static final float NS2S = 1.0f / 1000000000.0f;
	/**
	 * Weight of the gyroscope in each blend; the rest pulls towards the accelerometer and
	 * magnetometer angles, which removes the gyroscope's drift.
	 */
	static final float GYRO_WEIGHT = 0.98f;
	static final float PI = (float) Math.PI;

	boolean useGyroscope;
	boolean useMagnetometer;
	float[] acc;
	float[] mag;
	boolean accMagReady;
	boolean fusedReady;
	long gyrTimestamp;

	float[] accMagMatrix = new float[9];
	float[] accMagOrientation = new float[3];
	float[] fusedMatrix = new float[9];
	float[] fusedOrientation = new float[3];
	private float[] deltaVector = new float[4];
	private float[] deltaMatrix = new float[9];
	private float[] gyroMatrix = new float[9];
	private float[] gyroOrientation = new float[3];

	public synchronized void start(boolean useGyroscope, boolean useMagnetometer) {
		this.useGyroscope = useGyroscope;
		this.useMagnetometer = useMagnetometer;
		stop();
	}

	public synchronized void stop() {
		acc = null;
		mag = null;
		accMagReady = false;
		fusedReady = false;
		gyrTimestamp = 0;
	}

	/**
	 * The values are copied, not kept, into an array made at the first event after a start, so the
	 * events themselves allocate nothing.
	 */
	public synchronized void setAcc(float[] values) {
		if (acc == null) acc = new float[3];
		System.arraycopy(values, 0, acc, 0, 3);
		updateAccMag();
	}

	public synchronized void setMag(float[] values) {
		if (mag == null) mag = new float[3];
		System.arraycopy(values, 0, mag, 0, 3);
		updateAccMag();
	}

	private void updateAccMag() {
		if (acc == null) return;
		if (useMagnetometer) {
			if (mag == null || !SensorManager.getRotationMatrix(accMagMatrix, null, acc, mag)) return;
			SensorManager.getOrientation(accMagMatrix, accMagOrientation);
		} else {
			// Pitch and roll from gravity alone, as getOrientation reads them from the matrix's
			// last row; the azimuth is left to the gyroscope.
			float norm = (float) Math.sqrt(acc[0] * acc[0] + acc[1] * acc[1] + acc[2] * acc[2]);
			if (norm == 0) return;
			accMagOrientation[0] = 0;
			accMagOrientation[1] = (float) Math.asin(-acc[1] / norm);
			accMagOrientation[2] = (float) Math.atan2(-acc[0], acc[2]);
		}
		accMagReady = true;
		if (!fusedReady) {
			System.arraycopy(accMagOrientation, 0, fusedOrientation, 0, 3);
			matrixFromOrientation(fusedOrientation, fusedMatrix);
			fusedReady = true;
		}
	}

	public synchronized void setGyr(float[] values, long timestampNanos) {
		if (fusedReady && gyrTimestamp != 0) {
			float dt = (timestampNanos - gyrTimestamp) * NS2S;
			float x = values[0], y = values[1], z = values[2];
			float omega = (float) Math.sqrt(x * x + y * y + z * z);
			// The rotation over dt as a unit quaternion around the rate's axis (sin(w dt/2)/w
			// tends to dt/2 as the rate tends to 0).
			float s = omega > 0 ? (float) Math.sin(omega * dt / 2) / omega : dt / 2;
			deltaVector[0] = x * s;
			deltaVector[1] = y * s;
			deltaVector[2] = z * s;
			deltaVector[3] = (float) Math.cos(omega * dt / 2);
			SensorManager.getRotationMatrixFromVector(deltaMatrix, deltaVector);
			multiply(fusedMatrix, deltaMatrix, gyroMatrix);
			SensorManager.getOrientation(gyroMatrix, gyroOrientation);

			fusedOrientation[0] = useMagnetometer ? blend(gyroOrientation[0], accMagOrientation[0]) : gyroOrientation[0];
			fusedOrientation[1] = blend(gyroOrientation[1], accMagOrientation[1]);
			fusedOrientation[2] = blend(gyroOrientation[2], accMagOrientation[2]);
			matrixFromOrientation(fusedOrientation, fusedMatrix);
		}
		gyrTimestamp = timestampNanos;
	}

	/**
	 * Fills out with azimuth, pitch and roll; false until the needed inputs have arrived.
	 */
	public synchronized boolean getOrientation(float[] out) {
		if (useGyroscope) {
			if (!fusedReady) return false;
			System.arraycopy(fusedOrientation, 0, out, 0, 3);
		} else {
			if (!accMagReady) return false;
			System.arraycopy(accMagOrientation, 0, out, 0, 3);
		}
		return true;
	}

	/**
	 * Weighted mean of two angles taken across the shorter way round, so that 179 and -179
	 * degrees blend near 180 and not near 0; the result is brought back into -pi..pi.
	 */
	static float blend(float gyro, float absolute) {
		if (absolute - gyro > PI) absolute -= 2 * PI;
		else if (gyro - absolute > PI) absolute += 2 * PI;
		float angle = GYRO_WEIGHT * gyro + (1 - GYRO_WEIGHT) * absolute;
		if (angle > PI) angle -= 2 * PI;
		else if (angle < -PI) angle += 2 * PI;
		return angle;
	}

	/**
	 * The rotation matrix whose SensorManager.getOrientation gives back these angles.
	 */
	static void matrixFromOrientation(float[] o, float[] m) {
		float sa = (float) Math.sin(o[0]), ca = (float) Math.cos(o[0]);
		float sp = (float) Math.sin(o[1]), cp = (float) Math.cos(o[1]);
		float sr = (float) Math.sin(o[2]), cr = (float) Math.cos(o[2]);
		m[0] = ca * cr - sa * sp * sr;
		m[1] = sa * cp;
		m[2] = ca * sr + sa * sp * cr;
		m[3] = -sa * cr - ca * sp * sr;
		m[4] = ca * cp;
		m[5] = ca * sp * cr - sa * sr;
		m[6] = -cp * sr;
		m[7] = -sp;
		m[8] = cp * cr;
	}

	private static void multiply(float[] a, float[] b, float[] out) {
		for (int row = 0; row < 3; row++) {
			for (int col = 0; col < 3; col++) {
				out[row * 3 + col] = a[row * 3] * b[col] + a[row * 3 + 1] * b[3 + col] + a[row * 3 + 2] * b[6 + col];
			}
		}
	}
}
