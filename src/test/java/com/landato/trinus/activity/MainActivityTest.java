/*
 * Works MainActivity's menus as a user would: taps land at an item's centre, and items are found
 * by type and text in the list that mainDisplay draws. Results are read from ConfigParams, toasts,
 * started intents, log lines and drawn pixels. Gaze tests feed head directions to
 * SensorProcessor.addData and use waitFor, which runs the main looper until the menu reacts.
 */
package com.landato.trinus.activity;

import static com.landato.trinus.TestSupport.draw;
import static com.landato.trinus.TestSupport.field;
import static com.landato.trinus.TestSupport.item;
import static com.landato.trinus.TestSupport.items;
import static com.landato.trinus.TestSupport.tap;
import static com.landato.trinus.TestSupport.touch;
import static com.landato.trinus.TestSupport.waitFor;
import static com.landato.trinus.display.DisplayObject.Type.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.MotionEvent;

import com.landato.trinus.ConfigParams;
import com.landato.trinus.R;
import com.landato.trinus.display.DisplayObject;
import com.landato.trinus.display.DisplayText;
import com.landato.trinus.display.DisplayTextbox;
import com.landato.trinus.sensor.SensorProcessor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The menus as a user works them: taps at item centres, drags and head movement.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
	/**
	 * setup() runs the activity up to resumed, so each test starts on the main menu.
	 */
	ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
	MainActivity activity = controller.get();
	ConfigParams params = field(activity, "configParams");

	private String text(int id) {
		return activity.getString(id);
	}

	@Test
	public void launchDrawsTheMainMenu() {
		// The power switch starts off.
		assertEquals(false, item(activity, SWITCH_BUTTON, null).getValue());
		for (DisplayObject.Type type : new DisplayObject.Type[] {SETTINGS_BUTTON, EXIT_BUTTON, EXTRA_BUTTON, USB_BUTTON}) {
			assertNotNull(type.name(), item(activity, type, null));
		}
		assertNotNull(item(activity, INERT, "..."));

		// Draws the whole window and checks fixed colours: the background at (300,200), the power
		// icon a third of its height below its centre, and the exit button's top-left corner.
		Bitmap screen = draw(activity.getWindow().getDecorView());
		assertEquals(0xFFE8E8F0, screen.getPixel(300, 200));
		Rect power = item(activity, SWITCH_BUTTON, null).getBounds();
		assertEquals(0xFF606060, screen.getPixel(power.centerX(), power.centerY() + power.height() / 3));
		Rect exit = item(activity, EXIT_BUTTON, null).getBounds();
		assertEquals(0xFFB71C1C, screen.getPixel(exit.left + 3, exit.top + 3));
		assertTrue(ShadowLog.getLogsForTag("Analytics").stream().anyMatch(log -> log.msg.contains("screen=TRINUS_MAIN")));
	}

	@Test
	public void settingsChangeTheirFields() {
		tap(activity, SETTINGS_BUTTON);
		tap(activity, VR_MODE);
		assertTrue(params.vrMode);
		tap(activity, VR_MODE);
		assertFalse(params.vrMode);
		tap(activity, FLIP_VIEW);
		assertTrue(params.flipView);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
		SensorProcessor processor = field(activity, "sensorProcessor");
		Object fusion = field(processor, "sensorFusion");
		// Changing the sensor type must build a new sensorFusion object, which the identity check
		// detects.
		tap(activity, SENSOR_TYPE);
		assertEquals(1, params.sensorType);
		assertNotSame("sensor processor restarted", fusion, field(processor, "sensorFusion"));
		tap(activity, SENSOR_FILTER);
		assertTrue(params.sensorFilter);
		tap(activity, CHECK_INTERNET);
		assertFalse(params.checkInternet);
		tap(activity, FAKE_ROLL);
		// One FAKE_ROLL tap moves fakeRoll from 0 to 1 and relabels the item Regular.
		assertEquals(1, params.fakeRoll);
		assertEquals(text(R.string.labelFakeRoll) + " Regular", ((DisplayText) item(activity, FAKE_ROLL, null)).getText());
		tap(activity, WIFI_AUTO);
		assertTrue(params.wifiAutoConnect);
		tap(activity, MAIN_BUTTON);
		assertNotNull(item(activity, SWITCH_BUTTON, null));
	}

	@Test
	public void lensAndQualityKeepEachOtherValid() {
		tap(activity, SETTINGS_BUTTON);
		// Turning lens on while the mode is 0 moves it to 1.
		tap(activity, LENS_CORRECTION);
		assertTrue(params.lens);
		assertEquals("lens on at Speed moves to Balanced", 1, params.speedOverQuality);
		// Taps on HIGH_QUALITY cycle the mode 1, 2, 0, 1. Reaching 0 turns lens off and shows a
		// toast, and a third tap brings lens back only if it was on when the menu opened.
		tap(activity, HIGH_QUALITY);
		tap(activity, HIGH_QUALITY);
		assertEquals(0, params.speedOverQuality);
		assertFalse(params.lens);
		assertEquals(text(R.string.lensOff), ShadowToast.getTextOfLatestToast());
		tap(activity, HIGH_QUALITY);
		assertFalse("lens was off when the menu opened", params.lens);

		tap(activity, LENS_CORRECTION);
		tap(activity, MAIN_BUTTON);
		tap(activity, SETTINGS_BUTTON);
		tap(activity, HIGH_QUALITY);
		tap(activity, HIGH_QUALITY);
		assertFalse(params.lens);
		tap(activity, HIGH_QUALITY);
		assertTrue("lens back on when leaving Speed", params.lens);
		assertEquals(1, params.speedOverQuality);
	}

	/**
	 * Opens the port entry box and taps each digit key, found by its text.
	 */
	private void enterPort(String digits) {
		tap(activity, MAIN_PORT);
		for (char digit : digits.toCharArray()) {
			tap(activity, item(activity, NUM_KEY, String.valueOf(digit)));
		}
	}

	@Test
	public void portEntryStoresOnlyNumbers() {
		tap(activity, SETTINGS_BUTTON);
		enterPort("8");
		assertNotNull("first digit replaces the port", item(activity, INERT, "8"));
		tap(activity, item(activity, NUM_KEY, "0"));
		tap(activity, item(activity, NUM_KEY, "8"));
		tap(activity, item(activity, NUM_KEY, "0"));
		tap(activity, MAIN_PORT_OK);
		assertEquals(8080, params.videoPort);
		assertNotNull("settings menu back", item(activity, VR_MODE, null));

		enterPort("1");
		tap(activity, MAIN_PORT_CANCEL);
		assertEquals(8080, params.videoPort);
		// Eleven digits is more than a port holds, so OK rejects it and the port stays 8080.
		enterPort("99999999999");
		tap(activity, MAIN_PORT_OK);
		assertEquals(8080, params.videoPort);

		DisplayTextbox port = (DisplayTextbox) item(activity, MAIN_PORT, null);
		assertEquals(text(R.string.labelVideoPort) + " 8080", port.getText());
		// setValue replaces the shown value, so the text is the label plus the new value only.
		port.setValue("9000");
		assertEquals("the label and the new value only", text(R.string.labelVideoPort) + " 9000", port.getText());
		assertEquals("no value shows the label alone", "Port",
				new DisplayTextbox(field(activity, "mainDisplay"), INERT, "Port", 100, 100, 200, 50).getText());
	}

	@Test
	public void settingsComeBackAfterARestart() {
		tap(activity, SETTINGS_BUTTON);
		tap(activity, FLIP_VIEW);
		tap(activity, SENSOR_FILTER);
		tap(activity, FAKE_ROLL);
		tap(activity, FAKE_ROLL);
		tap(activity, LENS_CORRECTION);
		params.socialExtraTimeMinutes = 42;
		params.warpValues[1] = 0.5f;
		params.lensCenterValues = new float[] {0.6f, 0.4f};
		// Taps and direct field edits alike must survive destroy and a fresh activity: two
		// FAKE_ROLL taps give 2, and turning lens on sets the mode to 1.
		controller.pause().stop().destroy();

		MainActivity restarted = Robolectric.buildActivity(MainActivity.class).setup().get();
		ConfigParams again = field(restarted, "configParams");
		assertTrue(again.flipView);
		assertTrue(again.sensorFilter);
		assertEquals(2, again.fakeRoll);
		assertTrue(again.lens);
		assertEquals(1, again.speedOverQuality);
		assertEquals(42, again.socialExtraTimeMinutes);
		assertEquals(0.5f, again.warpValues[1], 0);
		assertEquals(0.6f, again.lensCenterValues[0], 0);
		assertEquals(0.4f, again.lensCenterValues[1], 0);
	}

	@Test
	public void buyButtonOpensTheStore() {
		// The buy button opens a store page for the full package through ACTION_VIEW.
		tap(activity, EXTRA_BUTTON);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("market://details?id=com.landato.trinus.full", intent.getDataString());
	}

	@Test
	public void usbIconOpensTetheringSettings() {
		tap(activity, USB_BUTTON);
		assertEquals("com.android.settings.TetherSettings", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void exitFinishes() {
		tap(activity, EXIT_BUTTON);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void dragMovesClickableItemsWithinBounds() {
		tap(activity, SETTINGS_BUTTON);
		int vrTop = item(activity, VR_MODE, null).getBounds().top;
		Rect background = new Rect(items(activity).get(0).getBounds());
		touch(activity, MotionEvent.ACTION_DOWN, 320, 200);
		touch(activity, MotionEvent.ACTION_MOVE, 320, 100);
		touch(activity, MotionEvent.ACTION_UP, 320, 100);
		assertEquals(vrTop - 100, item(activity, VR_MODE, null).getBounds().top);
		assertEquals(background, items(activity).get(0).getBounds());
		assertFalse("a drag is no tap", params.vrMode);

		touch(activity, MotionEvent.ACTION_DOWN, 320, 100);
		// Dragging far past the top stops when MAIN_BUTTON's centre reaches y 0.
		touch(activity, MotionEvent.ACTION_MOVE, 320, -3000);
		assertEquals("the lowest item stops at the top edge", 0, item(activity, MAIN_BUTTON, null).getBounds().centerY());
	}

	/**
	 * Counts the samples, so each look gets a yaw offset larger than the last.
	 */
	private int looks;

	/** Hands the processor a head direction, a hair past the last so that it counts and never falls behind the zero sample. */
	private void look(SensorProcessor processor, float yaw, float pitch) {
		processor.addData(new float[] {0, 0, 0, yaw + ++looks / 10000f, pitch, 0});
	}

	@Test
	public void vrMenusFollowTheHeadAndClickOnGaze() {
		tap(activity, SETTINGS_BUTTON);
		tap(activity, VR_MODE);
		tap(activity, MAIN_BUTTON);
		Bitmap screen = draw(activity.getWindow().getDecorView());
		Rect power = item(activity, SWITCH_BUTTON, null).getBounds();
		// In VR mode each eye gets half of the 640 px screen, and the power icon is a fifth of
		// that half, 64 px.
		assertEquals("one eye is half the screen", 320 / 5, power.width());
		int y = power.centerY() + power.height() / 3;
		assertEquals(0xFF606060, screen.getPixel(power.centerX(), y));
		assertEquals("drawn again for the right eye", 0xFF606060, screen.getPixel(320 + power.centerX(), y));

		SensorProcessor processor = field(activity, "sensorProcessor");
		DisplayObject settings = item(activity, SETTINGS_BUTTON, null);
		Rect start = new Rect(settings.getBounds());
		Object receiver = field(field(activity, "mainDisplay"), "sensorReceiver");
		// Keeps looking straight ahead until the receiver clears its reset flag, so the zero
		// direction is taken before the menu is moved.
		waitFor(() -> {
			look(processor, 0, 0);
			return !(Boolean) field(receiver, "reset");
		});
		// Yaw 72 and pitch 13.5 should move the settings button's centre to (160,180).
		waitFor(() -> {
			look(processor, 72, 13.5f);
			return settings.getBounds().centerX() == 160 && settings.getBounds().centerY() == 180;
		});
		// A tap anywhere makes the current head direction the new centre, so looking at yaw 72 and
		// pitch 0 puts the button back where it started.
		touch(activity, MotionEvent.ACTION_DOWN, 5, 5);
		touch(activity, MotionEvent.ACTION_UP, 5, 5);
		waitFor(() -> {
			look(processor, 72, 0);
			return settings.getBounds().left == start.left && settings.getBounds().top == start.top;
		});
		long gazeStart = System.currentTimeMillis();
		// Yaw 144 is 72 past the new centre, so the gaze rests on settings; holding it for 1.5 s
		// clicks it and opens the settings menu, where VR_MODE appears.
		waitFor(() -> {
			look(processor, 144, 13.5f);
			return item(activity, VR_MODE, null) != null;
		});
		assertTrue("clicked after 1.5 s of gaze", System.currentTimeMillis() - gazeStart >= 1500);
	}
}
