/*
 * Tests that a "stop" intent to RemoteService ends the sensor server that stays running after a
 * limelight session's manager ends. behindLicence with a limelight reply and sensor port 7786
 * drives the session, connect(7786) acts as the PC side, and waitFor polls the static
 * RemoteService.sensorServer until it is active. After stop, the PC reads to end of stream and
 * expects 102 as the last byte. Repeated stop and a null intent must not throw. The same server
 * object then delivers a packet, starting with 33, on a fresh connection on port 7787.
 */
package com.landato.trinus.service;

import static com.landato.trinus.TestSupport.behindLicence;
import static com.landato.trinus.TestSupport.connect;
import static com.landato.trinus.TestSupport.field;
import static com.landato.trinus.TestSupport.reply;
import static com.landato.trinus.TestSupport.waitFor;
import static org.junit.Assert.*;

import android.content.Intent;

import com.landato.trinus.ConfigParams;
import com.landato.trinus.Manager;
import com.landato.trinus.activity.MainActivity;
import com.landato.trinus.network.TCPConnectionManager;
import com.landato.trinus.sensor.SensorProcessor;
import com.landato.trinus.sensor.SensorServer;

import java.io.InputStream;
import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The "stop" intent ends the sensor server that a limelight session keeps running.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteServiceTest {

	@Test
	public void stopEndsTheSensorServerAndItsConnection() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		behindLicence(activity, reply("limelight", "normal", 7786));
		Socket pc = connect(7786);
		waitFor(() -> RemoteService.sensorServer != null && RemoteService.sensorServer.isActive());
		SensorServer server = RemoteService.sensorServer;
		Manager manager = field(activity, "manager");
		// Ending the manager this way must not stop the sensor server of a limelight session.
		manager.end(false, false);
		assertTrue("a limelight stop keeps the sensors", server.isActive());

		RemoteService service = Robolectric.buildIntentService(RemoteService.class).create().get();
		service.onHandleIntent(new Intent("stop"));
		assertFalse(server.isActive());
		assertNull(RemoteService.sensorServer);
		assertNull(RemoteService.sensorConnection);
		InputStream in = pc.getInputStream();
		int last = 0;
		// Reads until the socket closes, keeping only the final byte received.
		for (int b = in.read(); b != -1; b = in.read()) last = b;
		assertEquals("the end byte, then the connection closes", 102, last);

		// A second stop with no server, and a null intent, must complete without throwing.
		service.onHandleIntent(new Intent("stop"));
		service.onHandleIntent(null);

		// Reuses the stopped server on a new port to show that ending it still leaves it able to
		// deliver.
		TCPConnectionManager again = new TCPConnectionManager();
		again.setup(server, ((ConfigParams) field(activity, "configParams")).net, 7787, "sensor");
		again.begin();
		InputStream newPc = connect(7787).getInputStream();
		((SensorProcessor) field(activity, "sensorProcessor")).addData(new float[] {0, 0, 0, 10, 95, -20});
		assertEquals("a stopped server delivers again on a new connection", 33, newPc.read());
		server.end();
	}
}
