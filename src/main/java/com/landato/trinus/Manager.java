/*
 * Runs one streaming session between the device and a server. begin() opens a TCP config
 * connection on the video port, and also an auto-detect connection unless the network type is ADB.
 * When the config connection connects, its consumer runs a two-stage JSON handshake and checks the
 * server's version, provider and SHA-1 code, then starts the sensor server and the chosen video
 * display. end() tears everything down in a fixed order under the Manager's monitor, records
 * session length and frame rate, and reduces the stored extra-time allowance. fail() is the shared
 * error path, and the active flag makes callbacks that arrive after end() do nothing.
 */
package com.landato.trinus;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.landato.trinus.activity.MainActivity;
import com.landato.trinus.network.AutoDetectConnectionManager;
import com.landato.trinus.network.ConnectionConsumer;
import com.landato.trinus.network.ConnectionManager;
import com.landato.trinus.network.TCPConnectionManager;
import com.landato.trinus.sensor.SensorProcessor;
import com.landato.trinus.sensor.SensorServer;
import com.landato.trinus.service.RemoteService;
import com.landato.trinus.video.StreamedSurfaceInt;
import com.landato.trinus.video.StreamedSurfaceNormalView;
import com.landato.trinus.video.StreamedSurfaceShaderView;
import com.landato.trinus.video.StreamedSurfaceVideoShaderView;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.security.MessageDigest;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class Manager {
	ConfigParams params;
	Timer timer = null;
	/**
	 * Set by startDisplay when video starts. A value of -1 means no display ran, so end() skips
	 * session accounting; end() resets it to -1.
	 */
	long startTime = -1;
	/**
	 * Static, so it is shared by all Manager instances in the process; it holds milliseconds.
	 */
	static long longestSession = 0;
	ConnectionManager videoConnection = null;
	ConnectionManager sensorConnection = null;
	AutoDetectConnectionManager autoDetectManager = null;
	StreamClient videoClient;
	SensorServer sensorServer;
	SensorProcessor sensorProcessor;
	StreamedSurfaceInt surfaceView;
	public MainActivity mainActivity;
	/**
	 * Set true in begin() and false in end(). Consumers check it before calling fail, so a
	 * connection that drops after end() does not end the session again.
	 */
	boolean active = false;

	
	/**
	 * Truncates milliseconds to whole minutes; for example, 150000 ms gives 2.5, which returns 2.
	 */
	public int getLongestSession()
	{
		return (int)(longestSession / 60000.0f);
	}

	public Manager(MainActivity ctx,  SensorProcessor sensorProcessor, ConfigParams params) {
		super();
		this.mainActivity = ctx;
		this.params = params;
		this.sensorProcessor = sensorProcessor;
	}


	public boolean isActive()
	{
		return active;
	}

	/**
	 * Returns at once if a session is already active; the state changes happen under the Manager's
	 * monitor.
	 */
	public void begin()
	{
		System.gc();

		if (active)
			return;
		
		synchronized (this)
		{		
			Analytics.getInstance().screenFlow(Analytics.SCREEN.TRINUS_CONNECT);	
			
			Log.d("trinus", "Manager.begin");
			active = true;

			// end() can leave a sensor connection open when it is pausing or when
			// shouldKeepSensor() is true. It is closed here before the new session starts.
			if (sensorConnection != null) {
				sensorConnection.end();
				sensorConnection = null;
			}

			videoConnection = new TCPConnectionManager();
			videoConnection.setup(new ConfigManagerConnectionConsumer(), params.net, params.videoPort, "config");
			videoConnection.begin();

			
			// With ADB only the config connection is used; on other network types auto-detect runs
			// alongside it on the same port.
			if (!params.net.networkType.equals("ADB"))
			{
				log("Using autodetect");
				
				try {
					// A previous auto-detect manager is stopped first, and its exceptions are
					// ignored so begin() still proceeds.
					if (autoDetectManager != null) {
						autoDetectManager.end();
						autoDetectManager = null;
					}
				}
				catch (Exception ex) {
				
				}
				
				autoDetectManager = new AutoDetectConnectionManager();
				autoDetectManager.setup(new AutoDetectConnectionConsumer(), params.net, params.videoPort, "auto");
				autoDetectManager.begin();
				
			}


		}
	}


	public void sensorReset()
	{
		if (sensorProcessor != null)
		{
			message(R.string.sensorReset, Toast.LENGTH_SHORT);
			sensorProcessor.reset();
		}
	}

	/**
	 * True only for the Limelight stream; end() then leaves the sensor server and connection
	 * running.
	 */
	public boolean shouldKeepSensor()
	{
		return (params != null && params.videoStream != null && params.videoStream.equals(ConfigParams.VIDEO_STREAM_LIMELIGHT));
	}


	/**
	 * Frames shown divided by whole elapsed seconds, with a minimum of one second; for example,
	 * 1800 frames over 60500 ms gives 1800 / 60 = 30. Returns -1 when there is no surface.
	 */
	public int getFrameRate()
	{
		long endTime = System.currentTimeMillis();
		long time = endTime - startTime;
		int frames = (surfaceView == null ? -1 : surfaceView.getFrames());
		return frames != -1 ? (int)(surfaceView.getFrames() / Math.max(1, time / 1000)) : -1;
	}
	
	/**
	 * pausingActivity keeps the sensor side alive, and canRestart is passed through to setMenu.
	 */
	public void end(boolean pausingActivity, boolean canRestart) 
	{


		synchronized (this)
		{			
			
			active = false;
			
			// Cancelling the timer stops the expiry task from firing against a session that has
			// already ended.
			if (timer != null) {
				timer.cancel();
				timer.purge();
			}
			
			if (startTime > 0)
			{				
				long endTime = System.currentTimeMillis();
				long time = endTime - startTime;

				startTime = -1;
				if (time > longestSession)
				{
					longestSession = time;
				}
	
				Log.d("trinus", "Total minutes " + (time / 60000.0f) + " " + (longestSession / 60000.0f) + " " + params.socialExtraTimeMinutes);

				// A negative allowance is left alone. For example, a 600000 ms session with an
				// allowance of 20 gives (600000 - 15) / 60000 = 9 whole minutes, so the allowance
				// drops to 11 and is saved to the "prefs" preferences.
				if (params.socialExtraTimeMinutes >= 0)
				{
					time -= 15;
					if (time > 0)
					{
						params.socialExtraTimeMinutes = (int)Math.max(0, params.socialExtraTimeMinutes - (time / 60000));

						Log.d("trinus", "Extra time reduced: " + params.socialExtraTimeMinutes);

						SharedPreferences sp = mainActivity.getSharedPreferences("prefs", 0);
						SharedPreferences.Editor spe = sp.edit();
						spe.putInt("socialExtraTimeMinutes", params.socialExtraTimeMinutes);
						spe.commit();
						
						
					}
				}

				int frames = (surfaceView == null ? -1 : surfaceView.getFrames());
				if (frames != -1)
				{
					// Reports whole minutes, the tethering mode and the average fps, or -1 without
					// a surface.
					Analytics.getInstance().streamingDone((int)(time / 60000), params.net.tetheringMode, (int)(surfaceView.getFrames() / Math.max(1, time / 1000)));
				}
				else
				{
					Analytics.getInstance().streamingDone((int)(time / 60000), params.net.tetheringMode, -1);					
				}				
			}
			
			Log.i("trinus", "Ending streaming");
	
			if (videoClient != null) {
				try {
					videoClient.end();
					videoClient = null;
				}
				catch (Exception ex) {
	
				}
			}
	
			try
			{				
				// Only the two shader surfaces hand their lens parameters back into params, so the
				// values outlast this surface; failures are only logged.
				if (surfaceView != null)
				{
					if (surfaceView instanceof StreamedSurfaceShaderView)
					{
						((StreamedSurfaceShaderView)surfaceView).grabVideoParams(params);
					}
					else if (surfaceView instanceof StreamedSurfaceVideoShaderView)
					{
						((StreamedSurfaceVideoShaderView)surfaceView).grabVideoParams(params);
					}
				}
			}
			catch (Exception ex)
			{
				Log.e("trinus", "Could not save lens params", ex);
			}
	
			// The sensor side is kept when pausing or for Limelight. Any exception here is
			// swallowed so the rest of teardown still runs.
			if (!pausingActivity && !shouldKeepSensor())
			{
				try {
					if (sensorServer != null) {					
						sensorServer.end();
					}
					sensorConnection.end();
					sensorConnection = null;
	
					Log.i("trinus", "Sensor connection ended");
				}
				catch (Exception ex) {
	
				}
			}
	
			
			if (surfaceView != null) 
			{
				try {
					surfaceView.end();
					surfaceView = null;
				}
				catch (Exception ex) {
	
				}
			}

	
					
			// Auto-detect is stopped before the video connection; each has its own try so one
			// failure does not skip the other.
			try {
				if (autoDetectManager != null) {
					autoDetectManager.end();			
					autoDetectManager = null;
					Log.i("trinus", "Auto connection ended");
				}
			}
			catch (Exception ex) {
				Log.e("trinus", "Could not stop auto connection " + ex);
			}

			
			try {
				if (videoConnection != null) {
					videoConnection.end();			
					videoConnection = null;
					Log.i("trinus", "Video connection ended");
				}
			}
			catch (Exception ex) {
				Log.e("trinus", "Could not stop video connection " + ex);
			}
			
			DataPipeline.getInstance().end();
	
	
			// The menu is updated last, after DataPipeline has ended.
			mainActivity.setMenu(false, canRestart);						
			System.gc();
		}
	}

	/**
	 * Connecting needs no action; a failure to connect ends the session only while it is still
	 * active.
	 */
	class AutoDetectConnectionConsumer implements ConnectionConsumer
	{
		@Override
		public void connected(ConnectionManager connection)
		{
			// nothing
		}
		
		@Override
		public void notConnected(String reason)
		{
			if (active)
			{
				fail(reason, true, false);
			}
		}
	}

	/**
	 * Applies the same rule as the auto-detect consumer: a failed connection calls fail only while
	 * active.
	 */
	class SensorServiceConnectionConsumer implements ConnectionConsumer
	{
		@Override
		public void connected(ConnectionManager connection)
		{			
			// nothing
		}
		
		@Override
		public void notConnected(String reason)
		{
			if (active)
			{
				fail(reason, true, false);
			}
		}
	}

	/**
	 * Performs the handshake on the config connection. Stage 1 sends this device's configuration,
	 * stage 2 reads the server's reply and validates it, and standardConfig then starts the sensor
	 * and video sides.
	 */
	class ConfigManagerConnectionConsumer implements ConnectionConsumer
	{
		@Override
		public void connected(ConnectionManager connection)
		{			
			Log.i("trinus", "Connection " + connection.getName() + " completed");
			
			try {
				// Once the config connection succeeds, auto-detection is stopped.
				if (autoDetectManager != null) {
					autoDetectManager.end();			
					autoDetectManager = null;
				}
			}
			catch (Exception ex) {
			
			}

			
			// A random 5-character reference is sent to the server and later hashed with the
			// provider to check the returned code.
			String ref = Utils.randomString(5);
			
			// stage 1 of handshake: send configuration
			try
			{
				// Sends screen size, scale, centre and warp values from the fixed-size arrays in
				// params, plus comma-joined lists of supported video and sensor protocols.
				JSONObject json = new JSONObject();
				json.put("width", params.screenRect.right);
				json.put("height", params.screenRect.bottom);
				json.put("build", Versioning.getBuild());

				json.put("scaleX", params.scaleValues[0]);
				json.put("scaleY", params.scaleValues[1]);
				
				json.put("scaleInX", params.scaleInValues[0]);
				json.put("scaleInY", params.scaleInValues[1]);
				
				json.put("screenCenterX", params.screenCenterValues[0]);
				json.put("screenCenterY", params.screenCenterValues[1]);
				
				json.put("lensCenterX", params.lensCenterValues[0]);
				json.put("lensCenterY", params.lensCenterValues[1]);
				
				json.put("warpX", params.warpValues[0]);
				json.put("warpY", params.warpValues[1]);
				json.put("warpZ", params.warpValues[2]);
				json.put("warpW", params.warpValues[3]);

				json.put("videoSupport", ConfigParams.VIDEO_STREAM_NONE + "," + ConfigParams.VIDEO_STREAM_MJPEG + "," + ConfigParams.VIDEO_STREAM_LIMELIGHT);
				json.put("sensorSupport", ConfigParams.SENSOR_STREAM_NONE + "," + ConfigParams.SENSOR_STREAM_TCP);
				json.put("deviceType", "android");
				json.put("full", Versioning.getBuild().equals("full"));
				json.put("version", Consts.VERSION_NAME);
				json.put("ref",  ref);
				json.put("brand", params.brand);

				connection.write(json.toString().getBytes("UTF-8"), true);
			}
			catch (Exception ex)
			{
				if (active)
				{
					fail("Failed init config A", ex, true, false);
					return;
				}
			}

			JSONObject inputJson = null;

			String codename = null;
			String key = null;
			String provider = null;

			// read response from server
			try
			{
				// The reply is read as one message and decoded as UTF-8 JSON.
				byte[] txt = connection.readBytes();

				// stage 2 of handshake: get preferences
				inputJson = new JSONObject(new String(txt, "UTF-8"));
				
				codename = inputJson.getString("version");
				
				// server license code, followed by "_" and the provider
				key = inputJson.getString("code");
				// The split keeps the underscore in the provider: "abc_xyz" gives key "abc" and
				// provider "_xyz". A code without "_" is rejected.
				int j = key.indexOf("_");
				
				if (j != -1)					
				{
					provider = key.substring(j, key.length());
					key = key.substring(0, j);
				}
				else
				{
					throw new Exception("Incorrectly formatted input data");
				}
				
				// These keys are optional; when a key is missing, the current value in params is
				// kept.
				try
				{
					params.motionBoost = inputJson.getBoolean("motionboost");
				}
				catch (Exception ex1)
				{
					Log.i("trinus", "No motion data");
				}
				
				try
				{
					params.serverNoLens = inputJson.getBoolean("nolens");
				}
				catch (Exception ex1)
				{
					Log.i("trinus", "No lens data");
				}
			}
			catch (Exception ex)
			{
				if (active)
				{
					fail("Failed init config B", ex, true, false);
				}
				// A stage 2 failure always returns, even when the session is no longer active.
				return;
			}

			// check standard or extended
			if (codename.equals(ConfigParams.VERSION_STANDARD + (int)ConfigParams.VERSION_LINK[0]))
			{
				// Reached only when the server version equals the standard name followed by the
				// integer value of VERSION_LINK[0]. The provider must also be listed in
				// Consts.providers.
				if (!Consts.providers.contains(provider))
				{
					fail("Wrong server provider, contact support", true, false);
				}
				else
				{
					// do a check of the security code; make sure that data is correct, and the 
					// code is valid
				    try
		            {
						// The expected code is the Base64 SHA-1 of ref followed by provider, with
						// no line wrapping; any mismatch fails the session.
						MessageDigest md = MessageDigest.getInstance("SHA-1");
						String c = ref + provider;
						md.update(c.getBytes("utf-8"), 0, c.length());
						String sha1 = Base64.encodeToString(md.digest(), Base64.NO_WRAP);
	
						if (!key.equals(sha1))
						{
							fail("Wrong server license, contact support", true, false);
						}
						else

						{
							standardConfig(connection, inputJson);
						}
					}
					catch (Exception e)
					{
						fail("Failed config handshake", e, true, false);
					}
				}
			}
			else
			{
				// Any other server version string ends the session.
				fail("Configuration error, update server", true, false);
			}
			
			Analytics.getInstance().screenFlow(Analytics.SCREEN.TRINUS_STREAM);	
		}

		/**
		 * Reads the stream types and sensor port the server chose, then starts the matching sensor
		 * and video handling.
		 */
		private void standardConfig(ConnectionManager connection, JSONObject inputJson)
		{
			try
			{
				params.videoStream = inputJson.getString("videostream");
				params.sensorStream = inputJson.getString("sensorstream");						
				params.sensorPort = inputJson.getInt("sensorport");
			}
			catch (Exception ex)
			{
				if (active)
				{
					fail("Failed init config C", ex, true, false);					
					return;
				}
			}
									

			try
			{
				// For the TCP sensor stream, a SensorServer is the consumer of a new sensor
				// connection, and both are handed to RemoteService.
				if (params.sensorStream.equals(ConfigParams.SENSOR_STREAM_TCP))
				{															
					sensorServer = new SensorServer(Manager.this, sensorProcessor, Consts.SENSOR_FREQUENCY_MS);					
					sensorConnection = new TCPConnectionManager();
					sensorConnection.setup(sensorServer, params.net, params.sensorPort, "sensor");
					sensorConnection.begin();
										
	                RemoteService.setup(sensorServer, sensorConnection);
				}
			}
			catch (Exception ex)
			{
				if (active)
				{
					fail("Failed sensor config", ex, true, false);
					return;
				}
			}
									

			try
			{
				// Limelight and NONE only toggle the external surface. MJPEG and H264 both use
				// startDisplay, which streams over this same config connection. Any other value
				// fails.
				if (params.videoStream.equals(ConfigParams.VIDEO_STREAM_LIMELIGHT))
				{
					mainActivity.showExternalSurface(true);
				}																
				else if (params.videoStream.equals(ConfigParams.VIDEO_STREAM_MJPEG))
				{
					startDisplay(connection);
				}
				else if (params.videoStream.equals(ConfigParams.VIDEO_STREAM_H264))
				{
					startDisplay(connection);
				}
				else if (params.videoStream.equals(ConfigParams.VIDEO_STREAM_NONE))
				{
					mainActivity.showExternalSurface(false);
				}
				else
				{
					fail("Wrong video protocol (" + params.videoStream + ")", true, false);
					return;
				}	
								
				// setup for expiry
				int minutes = Versioning.maxPlaytimeMinutes(params);			
				// A positive limit schedules an expiry after that many minutes; for example, 10
				// gives 600000 ms. Any earlier timer is cancelled first.
				if (minutes > 0)
				{
					if (timer != null) {
						timer.cancel();
						timer.purge();
					}

					timer = new Timer();
					timer.schedule(new TimerTask() {
						@Override
						public void run() {
							// The positive button has no action; the negative one opens the intent
							// from Versioning when it is not null. The session is then ended from
							// the timer thread.
							alert(R.string.testExpiredTitle, R.string.testExpiredBody, R.string.testExpiredPositiveButton, R.string.testExpiredNegativeButton, null, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									Intent intentOpenBrowser = Versioning.getExtraButtonIntent(mainActivity, params);
									if (intentOpenBrowser != null)
									{
										mainActivity.startActivity(intentOpenBrowser);
									}												
								}
							});
	
							end(false, false);
						}
					}, minutes * 1000 * 60);
				}
			}
			catch (Exception ex)
			{
				if (active)
				{
					fail("Failed video config", ex, true, false);
				}
			}
		}

		@Override
		public void notConnected(String reason)
		{
			if (active)
			{
				fail(reason, true, false);
			}
		}
	}

	/**
	 * startTime is set before posting the Runnable. The surface is then built on the UI thread
	 * under the Manager's monitor: H264 uses the video shader view, low-quality lens correction
	 * uses the normal view, and anything else uses the shader view.
	 */
	private void startDisplay(final ConnectionManager connection)
	{
		startTime = System.currentTimeMillis();
		final Manager manager = this;
		mainActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				synchronized (manager)
				{
					if (params.videoStream.equals(ConfigParams.VIDEO_STREAM_H264))
					{
						surfaceView = new StreamedSurfaceVideoShaderView(mainActivity);
					}
					else if (params.lensCorrectionLowQuality())
					{
						surfaceView = new StreamedSurfaceNormalView(mainActivity);
					}
					else
					{
						surfaceView = new StreamedSurfaceShaderView(mainActivity);
					}

					// The session may have ended before the UI thread ran; setup happens only
					// while it is still active. The StreamClient is given the config connection,
					// so video frames arrive on it.
					if (active)
					{
						if (surfaceView != null)
						{
							surfaceView.setup(manager, params);
							surfaceView.begin();
							
							mainActivity.showSurface(surfaceView);
										
							videoClient = new StreamClient();
							videoClient.setup(manager, params);
							videoClient.connected(connection);
						}
						else
						{
							message(R.string.noSurface, Toast.LENGTH_LONG);
						}
					}
				}
			}
		});
	}

	
	/**
	 * Looks up the string resource and appends extra when it is non-null.
	 */
	public void fail(int rId, String extra, boolean inform, boolean canRestart)
	{
		String msg = mainActivity.getString(rId);
		if (extra != null)
		{
			msg += extra;
		}
		fail(msg, null, inform, canRestart);
	}

	public void fail(String msg, boolean inform, boolean canRestart)
	{
		fail(msg, null, inform, canRestart);		
	}

	/**
	 * Logs the error, ends the session without keeping the sensor side, and shows a toast only
	 * when inform is true and canRestart is false. When an exception is given, its stack trace is
	 * appended to the message.
	 */
	public void fail(String msg, Exception ex, boolean inform, boolean canRestart)
	{
		log(msg, ex);			
			
		end(false, canRestart);

		if (inform && !canRestart)
		{
			if (ex != null)
			{
				Writer writer = new StringWriter();
		        PrintWriter printWriter = new PrintWriter( writer );
		        ex.printStackTrace( printWriter );
		        String s = writer.toString();
				mainActivity.message(R.string.error, new Object[] { msg + " " + s} , Toast.LENGTH_LONG);
			}
			else
			{
				mainActivity.message(R.string.error, new Object[] { msg} , Toast.LENGTH_LONG);				
			}
		}
	}

	public void message(int msgId, int duration)
	{
		mainActivity.message(msgId, duration);
	}
	
	public void alert(
		int titleId, int msgId, 
		int positiveButtonId, int negativeButtonId, 
		DialogInterface.OnClickListener positiveButtonAction,
		DialogInterface.OnClickListener negativeButtonAction)
	{
		mainActivity.alert(titleId, msgId, positiveButtonId, negativeButtonId, positiveButtonAction, negativeButtonAction);
	}

	/**
	 * CMD_RESET_SENSOR resets the sensor processor; every other key goes to the current surface
	 * view.
	 */
	public void processCmd(int key, int value)
	{
		Log.i("trinus", "Received cmd " + key + " " + value);

		if (key == Consts.CMD_RESET_SENSOR)
		{
			sensorReset();
		}
		else
		{
			surfaceView.processCmd(key, value);
		}

	}

	/**
	 * Both overloads log at info level under the "trinus" tag.
	 */
	public void log(String msg)
	{
		Log.i("trinus", msg);
	}

	public void log(String msg, Exception e)
	{
		Log.i("trinus", msg, e);
	}
}
