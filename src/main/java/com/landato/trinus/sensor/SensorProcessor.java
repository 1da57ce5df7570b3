/*
 * Turns device motion sensors into yaw, roll and pitch angles in degrees, smooths and recentres
 * them, and holds the latest sample for a polling reader. start() picks the source: a head tracker
 * given this processor, the platform rotation-vector sensors, or accelerometer and magnetometer
 * (plus gyroscope when present) fed into SensorFusion, and returns a level of 3, 2 or 1. The
 * listener converts each event to angles, subtracts the yaw and roll captured after reset(), and
 * calls addData, which filters, derives clamped speed bytes and sets dataReady under the instance
 * lock. getSensorData copies the sample and clears dataReady, so each sample is returned at most
 * once.
 */
package com.landato.trinus.sensor;

import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import com.landato.trinus.ConfigParams;
import com.landato.trinus.activity.MainActivity;

@SuppressLint("InlinedApi")
public class SensorProcessor {

	/**
	 * Radians-to-degrees factor (180 / pi), applied to the angles from getOrientation.
	 */
	public static final float TO_DEG=57.29578f;
	
	/**
	 * Static, so shared by every instance; only indices 3 to 5 are used (azimuth, roll + 90,
	 * pitch, all in degrees), and they are written in addData under the instance lock.
	 */
	static public float[] sensorData = new float[6];
	/**
	 * Sum of the absolute values of the three speed bytes, so it ranges from 0 to 381.
	 */
	static public int motion = 0;
	
	private SensorManager mSensorManager;
	
	ConfigParams configParams;
	MainActivity activity;


	long elapsedTime;

    /**
     * Compared against configParams.sensorType in start(); TYPE_STANDARD and any unknown value
     * take the default branch.
     */
    static final int TYPE_CARDBOARD = 0;
    static final int TYPE_CUSTOM_FUSION = 1;
    static final int TYPE_STANDARD = 2;

	SensorFusion sensorFusion;
	boolean usingCustomFusion = false;
	boolean reset = false;


    /**
     * floatStore[n - 1] has length n, so a rotation vector with n values is copied into an array
     * of exactly that length without allocating on every event.
     */
    float floatStore[][] = new float[12][];

	private float[] dataDelta = new float[6];
	private byte[] speedData = new byte[6];

	/**
	 * The last two published samples, read by the spike filter in addData.
	 */
	float[] sensorDataPrevOld = new float[6]; 
	float[] sensorDataPrevOlder = new float[6]; 
	private float[] orientation = new float[3];
	long lastSpeedDataTime = System.currentTimeMillis();

	boolean dataReady = false;
	boolean hasGyro = false;
	
	TrinusHeadTracker headTracker = null;
	boolean active = false; 
	
	public SensorProcessor(SensorManager pSensorManager, ConfigParams pConfig, MainActivity pActivity) {
		mSensorManager = pSensorManager;
		configParams = pConfig;
		activity = pActivity;
		
		// Index i - 1 gets an array of length i, covering the 1 to 12 value lengths the listener
		// accepts.
		for(int i = 1; i < 13; i++)
			floatStore[i - 1] = new float[i];
	}
	
	/**
	 * The returned level is 3 with a working gyroscope path, lowered by one when it falls back to
	 * fusion without both accelerometer and magnetometer; without a gyroscope it is 2, or 1 under
	 * the same condition.
	 */
	public int start() {
		int sensorLevel = 3;
		active = true;
		usingCustomFusion=false;
        hasGyro = activity.getPackageManager().
                hasSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE) || mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null;
		if (hasGyro) {
            Log.d("trinus", "Using sensor type "+configParams.sensorType);
            switch (configParams.sensorType) {
                case TYPE_CARDBOARD:
                    headTracker = TrinusHeadTracker.createFromContext(activity, this);
                    headTracker.startTracking();
                    // The head-tracker path registers no listener and leaves usingCustomFusion
                    // false.
                    return sensorLevel;
                case TYPE_CUSTOM_FUSION:
                    break;
                default:
                    // The game rotation vector is tried first, then the rotation vector; if
                    // neither registers, control falls through to the custom fusion below.
                    boolean withRotationVector = mSensorManager.registerListener(mListener,mSensorManager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR), SensorManager.SENSOR_DELAY_FASTEST);
                    if (!withRotationVector)
                        withRotationVector = mSensorManager.registerListener(mListener,mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR), SensorManager.SENSOR_DELAY_FASTEST);
                    if (withRotationVector)
                        return sensorLevel;
                    break;
            }

            //Use custom fusion if chosen previously, or if standard rotation fusion sensors are not implemented by the device.
			boolean sensorsAcc = mSensorManager.registerListener(mListener, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_FASTEST );
			boolean sensorsMag = mSensorManager.registerListener(mListener, mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_FASTEST );
			boolean sensorsGyr = mSensorManager.registerListener(mListener, mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE), SensorManager.SENSOR_DELAY_FASTEST );

		    // Only a missing accelerometer or magnetometer lowers the level; gyroscope success is
		    // passed to the fusion instead.
		    if(!sensorsAcc || !sensorsMag)
		        sensorLevel-=1;

			if (sensorFusion == null)
				sensorFusion = new SensorFusion();
			
			sensorFusion.start(sensorsGyr, true);

			usingCustomFusion = true;
		} else {
			usingCustomFusion = true;
			boolean sensorsAcc = mSensorManager.registerListener(mListener, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_FASTEST );
			boolean sensorsMag = mSensorManager.registerListener(mListener, mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_FASTEST );
			if (sensorFusion == null)
				sensorFusion = new SensorFusion();
			sensorFusion.start(false, true);
			sensorLevel = 2;
            if(!sensorsAcc || !sensorsMag)
                sensorLevel-=1;
		}
        return sensorLevel;
	}

	public void restart(){
        stop();
        start();
	}
	
	/**
	 * Unregisters the listener from every sensor and drops the fusion object, so the next start()
	 * creates a fresh one.
	 */
	public void stop() {
		active = false;

		if (headTracker != null)
			headTracker.stopTracking();
		
		if (mListener != null) {
			try {
				mSensorManager.unregisterListener(mListener);
				if (sensorFusion != null) {
					sensorFusion.stop();
					sensorFusion = null;
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		Log.i("trinus", "Sensor stopped");
	}

	/**
	 * Copies only indices 3 to 5; dataReady is shared by both overloads, so a read through one
	 * hides that sample from the other.
	 */
	public boolean getSensorData(float[] data){
		synchronized(this){
			if(dataReady){

                data[3]=sensorData[3];
				data[4]=sensorData[4];
				data[5]=sensorData[5];
				dataReady=false;
				
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Speed bytes 0 to 2 of the caller's array are never written here.
	 */
	public boolean getSensorData(float[] data, byte[] speed){
		synchronized(this){
			if(dataReady){

                data[3]=sensorData[3];
				data[4]=sensorData[4];
				data[5]=sensorData[5];
				
				speed[3]=speedData[3];
				speed[4]=speedData[4];
				speed[5]=speedData[5];
				
				dataReady=false;
				
				return true;
			}
		}
		
		return false;
	}
	
	private float[] outputData = new float[6];

	private final SensorEventListener mListener = new SensorEventListener() {
        private float[] rotation = new float[16];
        private float[] rotation2 = new float[16];

		@Override
		@SuppressLint("NewApi")
        public void onSensorChanged(SensorEvent event) {
			// In fusion mode each event updates one input, and nothing is published until
			// getOrientation reports a result.
			if (usingCustomFusion) {
				// Events can still arrive after stop() has nulled the fusion object.
				if (sensorFusion == null)
					return;
				
				switch (event.sensor.getType()){
				case Sensor.TYPE_ACCELEROMETER:
                    sensorFusion.setAcc(event.values);
					break;
				case Sensor.TYPE_MAGNETIC_FIELD:
                    sensorFusion.setMag(event.values);
					break;
				case Sensor.TYPE_GYROSCOPE:
                    sensorFusion.setGyr(event.values, event.timestamp);
					break;
				
				}
				if (!sensorFusion.getOrientation(orientation)) {
					return;
				}
			} else {
                Log.d("trinus", event.sensor.getType()+" "+System.currentTimeMillis());
                float[] vals = event.values;

                // Keeps the length within the 1 to 12 range that floatStore covers.
                if (vals.length < 1 || vals.length > 12) return;

                float[] receivedSensorValues = floatStore[vals.length - 1];

                System.arraycopy(vals, 0, receivedSensorValues, 0, vals.length);

                SensorManager.getRotationMatrixFromVector(rotation, receivedSensorValues);
                // Remapping X to X and Y to Y leaves the axes unchanged; it only copies the matrix
                // into rotation2.
                SensorManager.remapCoordinateSystem(rotation,SensorManager.AXIS_X, SensorManager.AXIS_Y, rotation2);
                SensorManager.getOrientation(rotation2,orientation);
			}
            
            
            // Example: azimuth pi/2 gives 90 degrees, and a roll of 0 gives 90 on index 4.
            outputData[3] = orientation[0] * TO_DEG;
            outputData[4] = orientation[2] * TO_DEG + 90;
            outputData[5] = orientation[1] * TO_DEG;
            
            // A pending reset captures the current yaw and roll as the new zero; pitch is never
            // recentred.
            if (reset) {
                reset = false;
                centeredData[0] = outputData[3];
                centeredData[1] = outputData[4];
            }
            
            // Example: with 30 captured as the yaw centre, a later yaw of 45 is published as 15.
            outputData[3] -= centeredData[0];
            outputData[4] -= centeredData[1];
           
			addData(outputData);
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
		
	};

	private float[] centeredData = new float[3];
	
	public void addData(float[] data){
		synchronized(this){

				// The delta is previous minus new, so its sign is opposite to the direction of
				// movement.
				dataDelta[3] = sensorData[3] - data[3];
				dataDelta[4] = sensorData[4] - data[4];
				dataDelta[5] = sensorData[5] - data[5];
				
				// An identical sample is dropped without setting dataReady, so readers never see
				// it twice.
				if(dataDelta[3] == 0 && dataDelta[4] == 0 && dataDelta[5] == 0)
					return;
				
				// Runs only when the new yaw has the same sign as the two previous yaws; that one
				// test gates all three axes. On each axis where the new value reverses the last
				// step, it is replaced by the mean of the three, e.g. older 10, old 12, new 11
				// becomes (11 + 12 + 10) / 3 = 11.
				if (this.configParams.sensorFilter)
				if((Math.signum(data[3]) == Math.signum(sensorDataPrevOlder[3]) 
						&& Math.signum(data[3]) == Math.signum(sensorDataPrevOld[3]))) {
						if (	(sensorDataPrevOld[3] > sensorDataPrevOlder[3] && data[3] < sensorDataPrevOld[3])
							||	(sensorDataPrevOld[3] < sensorDataPrevOlder[3] && data[3] > sensorDataPrevOld[3]))
					data[3] = (data[3] + sensorDataPrevOld[3] + sensorDataPrevOlder[3]) / 3;
						if(	(sensorDataPrevOld[4] > sensorDataPrevOlder[4] && data[4] < sensorDataPrevOld[4])
							||	(sensorDataPrevOld[4] < sensorDataPrevOlder[4] && data[4] > sensorDataPrevOld[4]))
					data[4] = (data[4] + sensorDataPrevOld[4] + sensorDataPrevOlder[4]) / 3;
				if (	(sensorDataPrevOld[5] > sensorDataPrevOlder[5] && data[5] < sensorDataPrevOld[5])
							||	(sensorDataPrevOld[5] < sensorDataPrevOlder[5] && data[5] > sensorDataPrevOld[5]))
					data[5] = (data[5] + sensorDataPrevOld[5] + sensorDataPrevOlder[5]) / 3;
				}

				// elapsedTime is only used to zero the speeds when two samples land in the same
				// millisecond.
				elapsedTime = System.currentTimeMillis() - lastSpeedDataTime;
				lastSpeedDataTime = System.currentTimeMillis();
				if (elapsedTime > 0) {
					// The delta is clamped to plus or minus 0.2 degrees and scaled to plus or
					// minus 127; e.g. 0.1 gives 63.5, cast to 63, and -0.5 gives -127.
					speedData[3] = (byte) (Math.min(Math.abs(dataDelta[3]), .2) * Math.signum(dataDelta[3]) / .2 * 127);
					speedData[4] = (byte) (Math.min(Math.abs(dataDelta[4]), .2) * Math.signum(dataDelta[4]) / .2 * 127);
					speedData[5] = (byte) (Math.min(Math.abs(dataDelta[5]), .2) * Math.signum(dataDelta[5]) / .2 * 127);
				}
				else {
					speedData[3] = 0;
					speedData[4] = 0;
					speedData[5] = 0;
				}
			
			motion = Math.abs(speedData[3]) + Math.abs(speedData[4]) + Math.abs(speedData[5]);
			
			sensorData[3]=data[3];
			sensorData[4]=data[4];
			sensorData[5]=data[5];

			// The history is shifted after filtering, so the smoothed value becomes the next
			// reference.
			sensorDataPrevOlder[3]=sensorDataPrevOld[3];
			sensorDataPrevOlder[4]=sensorDataPrevOld[4];
			sensorDataPrevOlder[5]=sensorDataPrevOld[5];
						
			sensorDataPrevOld[3]=data[3];
			sensorDataPrevOld[4]=data[4];
			sensorDataPrevOld[5]=data[5];
			
			dataReady = true;
		}
	}
	
	/**
	 * The flag is consumed by the next listener event; a head tracker is reset directly.
	 */
	public void reset(){
		reset = true;
		if (headTracker != null)
			headTracker.resetTracker();
	}

}
