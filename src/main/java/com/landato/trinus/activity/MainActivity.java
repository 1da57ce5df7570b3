/*
 * Ties a streaming session to the activity's lifecycle. Settings are read from the "prefs"
 * preferences into a ConfigParams sized to the screen before the sensor processor, manager and
 * menu are built on it, and they are written back on each pause. Touches go to the menu, whose
 * switch and exit buttons come back through eventReceived. The switch either ends an active
 * session or looks up the broadcast address and begins a new one. Sensors run from resume to pause
 * unless the manager asks to keep them, and the manager's callbacks swap the content view between
 * the menu and a video surface.
 */
package com.landato.trinus.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.landato.trinus.Analytics;
import com.landato.trinus.ConfigParams;
import com.landato.trinus.Manager;
import com.landato.trinus.R;
import com.landato.trinus.Utils;
import com.landato.trinus.Versioning;
import com.landato.trinus.display.DisplayEventListener;
import com.landato.trinus.display.DisplayObject;
import com.landato.trinus.display.MainDisplay;
import com.landato.trinus.sensor.SensorProcessor;
import com.landato.trinus.video.StreamedSurfaceInt;

/**
 * Creates the configuration, sensor processor, streaming manager and menu, and joins them. The
 * manager reports back through setMenu, showSurface, showExternalSurface, message and alert, often
 * from connection threads, so those run on the UI thread.
 */
public class MainActivity extends Activity implements DisplayEventListener {
	ConfigParams configParams;
	SensorProcessor sensorProcessor;
	Manager manager;
	MainDisplay mainDisplay;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Point size = new Point();
		getWindowManager().getDefaultDisplay().getSize(size);
		// The full display size in pixels becomes the config's rect; for example, a 1920x1080
		// display gives Rect(0, 0, 1920, 1080).
		configParams = new ConfigParams(new Rect(0, 0, size.x, size.y));
		// Settings are loaded before anything else is built, so the sensor processor, manager and
		// menu all start from the stored values.
		loadSettings(getSharedPreferences("prefs", 0));

		Analytics.init(this);
		sensorProcessor = new SensorProcessor((SensorManager) getSystemService(SENSOR_SERVICE), configParams, this);
		manager = new Manager(this, sensorProcessor, configParams);
		mainDisplay = new MainDisplay(this, sensorProcessor, configParams, false, size.x, size.y);
		mainDisplay.setVersion(Versioning.getVersionName());
		setContentView(mainDisplay);
		mainDisplay.show();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with the stop in onPause, so the sensors normally run only while the activity is
		// in front.
		sensorProcessor.start();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The session is ended before saving. Whatever end stores back into configParams is then
		// what saveSettings writes; the streaming test checks this for the lens values and the
		// extra minutes.
		if (manager.isActive()) {
			manager.end(true, false);
		}
		saveSettings();
		// The manager can ask for the sensors to keep running past the pause.
		if (!manager.shouldKeepSensor()) {
			sensorProcessor.stop();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Analytics.end(this);
	}

	/**
	 * Reads back what saveSettings stored; each missing key keeps the current value.
	 */
	private void loadSettings(SharedPreferences sp) {
		configParams.vrMode = sp.getBoolean("vrMode", configParams.vrMode);
		configParams.flipView = sp.getBoolean("flipView", configParams.flipView);
		configParams.sensorType = sp.getInt("sensorType", configParams.sensorType);
		configParams.sensorFilter = sp.getBoolean("sensorFilter", configParams.sensorFilter);
		configParams.videoPort = sp.getInt("videoPort", configParams.videoPort);
		configParams.checkInternet = sp.getBoolean("checkInternet", configParams.checkInternet);
		configParams.fakeRoll = sp.getInt("fakeRoll", configParams.fakeRoll);
		configParams.lens = sp.getBoolean("lens", configParams.lens);
		configParams.speedOverQuality = sp.getInt("speedOverQuality", configParams.speedOverQuality);
		configParams.wifiAutoConnect = sp.getBoolean("wifiAutoConnect", configParams.wifiAutoConnect);
		configParams.socialExtraTimeMinutes = sp.getInt("socialExtraTimeMinutes", configParams.socialExtraTimeMinutes);
		// Each float array is stored as one key per element. A four-element warpValues, for
		// example, uses warpValues0 to warpValues3, and the array's current length decides how
		// many keys are read.
		loadValues(sp, "screenCenterValues", configParams.screenCenterValues);
		loadValues(sp, "lensCenterValues", configParams.lensCenterValues);
		loadValues(sp, "scaleValues", configParams.scaleValues);
		loadValues(sp, "scaleInValues", configParams.scaleInValues);
		loadValues(sp, "warpValues", configParams.warpValues);
	}

	/**
	 * Writes into the given array in place, so configParams keeps the same array objects.
	 */
	private static void loadValues(SharedPreferences sp, String key, float[] values) {
		for (int i = 0; i < values.length; i++) {
			// key + i is string concatenation: "scaleValues" with i = 1 gives "scaleValues1".
			values[i] = sp.getFloat(key + i, values[i]);
		}
	}

	private void saveSettings() {
		// This is the same preferences name and mode as in onCreate, and the same keys as
		// loadSettings, so a key added to one must be added to the other.
		SharedPreferences.Editor spe = getSharedPreferences("prefs", 0).edit();
		spe.putBoolean("vrMode", configParams.vrMode);
		spe.putBoolean("flipView", configParams.flipView);
		spe.putInt("sensorType", configParams.sensorType);
		spe.putBoolean("sensorFilter", configParams.sensorFilter);
		spe.putInt("videoPort", configParams.videoPort);
		spe.putBoolean("checkInternet", configParams.checkInternet);
		spe.putInt("fakeRoll", configParams.fakeRoll);
		spe.putBoolean("lens", configParams.lens);
		spe.putInt("speedOverQuality", configParams.speedOverQuality);
		spe.putBoolean("wifiAutoConnect", configParams.wifiAutoConnect);
		spe.putInt("socialExtraTimeMinutes", configParams.socialExtraTimeMinutes);
		saveValues(spe, "screenCenterValues", configParams.screenCenterValues);
		saveValues(spe, "lensCenterValues", configParams.lensCenterValues);
		saveValues(spe, "scaleValues", configParams.scaleValues);
		saveValues(spe, "scaleInValues", configParams.scaleInValues);
		saveValues(spe, "warpValues", configParams.warpValues);
		// commit writes synchronously, so the values are stored before onPause goes on to stop the
		// sensors.
		spe.commit();
	}

	private static void saveValues(SharedPreferences.Editor spe, String key, float[] values) {
		for (int i = 0; i < values.length; i++) {
			spe.putFloat(key + i, values[i]);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every touch is handed to the menu and reported as consumed.
		mainDisplay.touch(event);
		return true;
	}

	@Override
	public boolean eventReceived(DisplayObject object) {
		switch (object.getType()) {
		case SWITCH_BUTTON:
			// The switch toggles: an active session is ended, otherwise a new one is started.
			if (manager.isActive()) {
				manager.end(false, false);
			} else {
				startStreaming();
			}
			return true;
		case EXIT_BUTTON:
			finish();
			return true;
		default:
			return false;
		}
	}

	private void startStreaming() {
		try {
			// Any exception from the address lookup shows the noNetwork toast and returns without
			// calling begin, so the menu stays as it is; the streaming test relies on this when
			// wlan0 is down.
			configParams.net = Utils.getBroadcastAddress();
		} catch (Exception e) {
			message(R.string.noNetwork, Toast.LENGTH_LONG);
			return;
		}
		// The icons are set from the address just found, before begin is called.
		mainDisplay.setUSBIcon(true, configParams.net.tetheringMode);
		mainDisplay.readyToStream(true);
		manager.begin();
	}

	/**
	 * Called by Manager.end from any thread. Without an active stream the main menu comes back,
	 * and canRestart starts listening again.
	 */
	public void setMenu(final boolean active, final boolean canRestart) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// active set to true leaves the view unchanged.
				if (!active) {
					// The menu replaces any video surface as the content view, and its ready state
					// is cleared before a restart can set it again.
					setContentView(mainDisplay);
					mainDisplay.show();
					mainDisplay.readyToStream(false);
					if (canRestart) {
						startStreaming();
					}
				}
			}
		});
	}

	/**
	 * Unlike the other callbacks, this one does not post to the UI thread, so setContentView here
	 * needs the caller to be on it already.
	 */
	public void showSurface(StreamedSurfaceInt surface) {
		setContentView((View) surface);
		mainDisplay.hide();
	}

	/**
	 * true hands the video to the Limelight app; false keeps the menu up while only the sensors
	 * stream.
	 */
	public void showExternalSurface(final boolean external) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (external) {
					// getLaunchIntentForPackage returns null when the package is missing or has no
					// launcher entry; a toast is shown in that case.
					Intent intent = getPackageManager().getLaunchIntentForPackage("com.limelight");
					if (intent != null) {
						startActivity(intent);
					} else {
						message(R.string.noLimelight, Toast.LENGTH_LONG);
					}
				} else {
					mainDisplay.setMessage(getString(R.string.stream));
				}
			}
		});
	}

	public void message(final int msgId, final int duration) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(MainActivity.this, msgId, duration).show();
			}
		});
	}

	public void message(final int msgId, final Object[] args, final int duration) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// args fill the format placeholders of the string resource.
				Toast.makeText(MainActivity.this, getString(msgId, args), duration).show();
			}
		});
	}

	public void alert(final int titleId, final int msgId, final int positiveButtonId, final int negativeButtonId,
			final DialogInterface.OnClickListener positiveButtonAction,
			final DialogInterface.OnClickListener negativeButtonAction) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A null listener leaves that button only closing the dialog.
				new AlertDialog.Builder(MainActivity.this)
						.setTitle(titleId)
						.setMessage(msgId)
						.setPositiveButton(positiveButtonId, positiveButtonAction)
						.setNegativeButton(negativeButtonId, negativeButtonAction)
						.show();
			}
		});
	}
}
