/*
 * Tests SensorProcessor's head orientation for each configured sensor type. Type 0 with a
 * gyroscope uses TrinusHeadTracker. Type 1 fuses gyroscope with compass. Type 2 prefers the game
 * rotation vector and falls back to SensorFusion when listeners can't register. Type 0 without a
 * gyroscope uses accelerometer and compass alone. Shadow sensors are added and the type is set
 * before the activity starts. Events carry timestamps 10 ms apart. Results are read from the
 * static SensorProcessor.sensorData at indices 3 and 4.
 */
package com.landato.trinus.sensor;

import static com.landato.trinus.TestSupport.field;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.landato.trinus.ConfigParams;
import com.landato.trinus.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/**
 * Head orientation for each sensor type, from sensor events as the phone's sensors give them.
 */
@RunWith(RobolectricTestRunner.class)
public class HeadTrackingTest {
	/**
	 * Gravity along the z axis only: the phone lying flat, screen up.
	 */
	static final float[] FLAT = {0, 0, 9.81f};
	/**
	 * Only created here; start and resume wait in start() so that sensors and sensor type are in
	 * place first.
	 */
	ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
	MainActivity activity = controller.get();
	SensorManager sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
	ShadowSensorManager sensors = shadowOf(sensorManager);
	SensorProcessor processor = field(activity, "sensorProcessor");
	/**
	 * Nanosecond timestamps; each event adds 10000000, so events are 10 ms apart.
	 */
	long time = 1000000000L;

	/** The phone's sensors of these types; then the activity starts with this sensor type. */
	private void start(int sensorType, int... types) {
		for (int type : types) sensors.addSensor(ShadowSensor.newInstance(type));
		((ConfigParams) field(activity, "configParams")).sensorType = sensorType;
		controller.start().resume();
	}

	private void event(int type, float... values) {
		time += 10000000L;
		Sensor sensor = sensorManager.getDefaultSensor(type);
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).setTimestamp(time).build(), sensor);
	}

	/** The magnetic field of a flat phone whose top points at this azimuth. */
	static float[] north(double azimuthDegrees) {
		double a = Math.toRadians(azimuthDegrees);
		// At azimuth 0 this gives (0, 30, -30), a horizontal field along the top of the phone plus
		// a downward part. At 90 it gives (-30, 0, -30).
		return new float[] {(float) (-Math.sin(a) * 30), (float) (Math.cos(a) * 30), -30};
	}

	private boolean listens(String listenerField, int type) {
		Object listener = field(processor, listenerField);
		return sensors.hasListener((SensorEventListener) listener, sensorManager.getDefaultSensor(type));
	}

	@Test
	public void typeATracksGyroscopeAndAccelerometer() {
		start(0, Sensor.TYPE_GYROSCOPE, Sensor.TYPE_ACCELEROMETER);
		TrinusHeadTracker tracker = field(processor, "headTracker");
		assertTrue(sensors.hasListener(tracker, sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE)));
		assertTrue(sensors.hasListener(tracker, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)));
		event(Sensor.TYPE_ACCELEROMETER, FLAT);
		assertEquals(90, SensorProcessor.sensorData[4], 0.01);
		// 51 events give 50 intervals of 10 ms, so 0.5 s at 1 rad/s gives 0.5 rad, about 28.65
		// degrees; the sign is not checked.
		for (int i = 0; i <= 50; i++) event(Sensor.TYPE_GYROSCOPE, 0, 0, 1);
		assertEquals("half a second at 1 rad/s", 28.65, Math.abs(SensorProcessor.sensorData[3]), 0.5);

		// After reset, the next gyroscope event reads 0 on both indices.
		processor.reset();
		event(Sensor.TYPE_GYROSCOPE, 0, 0, 1);
		assertEquals(0, SensorProcessor.sensorData[3], 0.01);
		assertEquals(0, SensorProcessor.sensorData[4], 0.01);
	}

	@Test
	public void typeBFusesAndPullsTowardsTheCompass() {
		start(1, Sensor.TYPE_GYROSCOPE, Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD);
		assertTrue(listens("mListener", Sensor.TYPE_GYROSCOPE));
		event(Sensor.TYPE_ACCELEROMETER, FLAT);
		event(Sensor.TYPE_MAGNETIC_FIELD, north(0));
		assertEquals(0, SensorProcessor.sensorData[3], 0.01);
		event(Sensor.TYPE_MAGNETIC_FIELD, north(90));
		// 300 zero-rate gyroscope events span 3 s. With no turning from the gyroscope, only the
		// compass pull can bring the heading from 0 to 90 within 1 degree.
		for (int i = 0; i < 300; i++) event(Sensor.TYPE_GYROSCOPE, 0, 0, 0);
		assertEquals(90, SensorProcessor.sensorData[3], 1);
	}

	@Test
	public void typeCUsesTheRotationVectorElseTheFusion() {
		start(2, Sensor.TYPE_GYROSCOPE, Sensor.TYPE_GAME_ROTATION_VECTOR, Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD);
		// In type 2 the accelerometer is not registered with mListener.
		assertFalse(listens("mListener", Sensor.TYPE_ACCELEROMETER));
		float half = (float) Math.toRadians(15);
		// A quaternion with half-angle 15 degrees about z gives a 30 degree rotation; only its
		// size is checked.
		event(Sensor.TYPE_GAME_ROTATION_VECTOR, 0, 0, (float) Math.sin(half), (float) Math.cos(half));
		assertEquals(30, Math.abs(SensorProcessor.sensorData[3]), 0.01);

		assertFalse(field(processor, "usingCustomFusion"));
		// Makes every listener registration fail, so on restart the rotation vector is unavailable
		// and the custom fusion is chosen.
		sensors.setForceListenersToFail(true);
		processor.restart();
		assertTrue("no rotation vector: the fusion", field(processor, "usingCustomFusion"));
		assertNotNull(field(processor, "sensorFusion"));
	}

	@Test
	public void withoutGyroscopeAccelerometerAndCompassGiveTheOrientation() {
		start(0, Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD);
		// No gyroscope means no head tracker is made.
		assertNull(field(processor, "headTracker"));
		event(Sensor.TYPE_ACCELEROMETER, FLAT);
		event(Sensor.TYPE_MAGNETIC_FIELD, north(90));
		assertEquals(90, SensorProcessor.sensorData[3], 0.5);
		assertEquals(90, SensorProcessor.sensorData[4], 0.5);

		// After reset, the first compass reading is taken as the new zero, so a field one degree
		// further round still gives 0.
		processor.reset();
		event(Sensor.TYPE_MAGNETIC_FIELD, north(91));
		assertEquals(0, SensorProcessor.sensorData[3], 0.01);
		assertEquals(0, SensorProcessor.sensorData[4], 0.01);
	}

	@Test
	public void fusionBlendsAcrossTheHalfTurn() {
		SensorFusion fusion = new SensorFusion();
		float[] orientation = new float[3];
		// Uses SensorFusion directly, with no activity. getOrientation returns false until both an
		// accelerometer and a magnetometer reading have arrived.
		fusion.start(true, true);
		assertFalse("nothing before the inputs", fusion.getOrientation(orientation));
		fusion.setAcc(FLAT);
		assertFalse(fusion.getOrientation(orientation));
		fusion.setMag(north(179));
		assertTrue(fusion.getOrientation(orientation));
		assertEquals(179, Math.toDegrees(orientation[0]), 0.01);

		// Moves the compass from 179 to -179, two degrees apart across the half turn. Blending the
		// short way keeps the yaw beyond 178.9 in magnitude instead of sweeping through 0.
		fusion.setMag(north(-179));
		for (int i = 0; i < 50; i++) {
			fusion.setGyr(new float[3], i * 10000000L + 1);
			fusion.getOrientation(orientation);
			assertTrue("stays near the half turn", Math.abs(Math.toDegrees(orientation[0])) > 178.9);
		}
	}
}
