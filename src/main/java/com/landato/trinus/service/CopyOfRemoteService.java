/*
 * Bridges Android intents to a connection consumer: setup stores the consumer statically, a
 * "start" intent hands the static connection to it, and "stop" ends the consumer when it is a
 * SensorServer. Both fields are static and shared by every instance, so they must be set before
 * "start" arrives, or the intent only logs a warning.
 */
package com.landato.trinus.service;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.landato.trinus.network.ConnectionConsumer;
import com.landato.trinus.network.ConnectionManager;
import com.landato.trinus.sensor.SensorServer;

/**
 * Intent service that waits for an intent, reads the current connection
 * and hands it to the registered consumer.
 */
public class CopyOfRemoteService extends IntentService {
	/**
	 * Only read here; if it is null when "start" arrives, the intent does nothing but log.
	 */
	public static ConnectionManager connection = null;
	public static ConnectionConsumer consumer = null;

	public CopyOfRemoteService() {
		super(CopyOfRemoteService.class.toString());
	}

	public CopyOfRemoteService(String name) {
		super(name);
	}

	public static void setup(ConnectionConsumer consumer) {
		CopyOfRemoteService.consumer = consumer;
	}

	public void onDestroyed() {
		if (consumer != null && consumer instanceof SensorServer)
				((SensorServer) consumer).end();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String action = intent.getAction();
		Log.i("trinus", "Service intent received " + action);
		if (action.equals("start"))
			if (consumer != null && connection != null) {
				Log.i("trinus", "Starting service");
				consumer.connected(connection);
			} else
				Log.w("trinus", "Service wasn't ready " + consumer + " " + connection);
		if (action.equals("stop"))
			if (consumer != null && consumer instanceof SensorServer) {
				Log.i("trinus", "Stopping service");
				((SensorServer) consumer).end();
			}
	}
}
