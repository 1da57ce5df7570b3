package com.landato.trinus.service;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.landato.trinus.network.ConnectionManager;
import com.landato.trinus.sensor.SensorServer;

/**
 * Service holding the sensor server and its connection; a "stop" intent ends both.
 */
public class RemoteService extends IntentService {
	/**
	 * Static, so every instance and every setup caller share the same server and connection.
	 */
	public static SensorServer sensorServer = null;
	public static ConnectionManager sensorConnection = null;

	/**
	 * Instantiates a new remote service.
	 */
	public RemoteService() {
		super(RemoteService.class.toString());
	}

	/**
	 * Instantiates a new remote service.
	 * 
	 * @param name
	 *            the name
	 */
	public RemoteService(String name) {
		super(name);
	}

	/**
	 * Sets the sensor server and connection handled by the service.
	 * 
	 * @param sensorServer
	 *            the sensor server
	 * @param sensorConnection
	 *            the sensor connection
	 */
	public static void setup(SensorServer sensorServer, ConnectionManager sensorConnection) {
		RemoteService.sensorServer = sensorServer;
		RemoteService.sensorConnection = sensorConnection;
	}

	public void onDestroyed() {
		if (sensorServer != null)
			sensorServer.end();
		super.onDestroy();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent is ignored rather than treated as "start" or "stop".
		if (intent != null) {
			final String action = intent.getAction();
			Log.i("trinus", "Service intent received " + action + " " + sensorServer);
			// "start" does nothing; the server and connection come only from setup.
			if (action.equals("start")) {
			}
			if (action.equals("stop")) {
				// The server is ended before its connection. Both are then cleared, so a repeated
				// "stop" is a no-op until setup runs again.
				if (sensorServer != null)
					sensorServer.end();
				sensorServer = null;
				if (sensorConnection != null)
					sensorConnection.end();
				sensorConnection = null;
			}
		}
	}
}
