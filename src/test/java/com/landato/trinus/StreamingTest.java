package com.landato.trinus;

import static com.landato.trinus.TestSupport.behindLicence;
import static com.landato.trinus.TestSupport.connect;
import static com.landato.trinus.TestSupport.field;
import static com.landato.trinus.TestSupport.item;
import static com.landato.trinus.TestSupport.reply;
import static com.landato.trinus.TestSupport.setField;
import static com.landato.trinus.TestSupport.tap;
import static com.landato.trinus.TestSupport.waitFor;
import static com.landato.trinus.display.DisplayObject.Type.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.landato.trinus.activity.MainActivity;
import com.landato.trinus.display.MainDisplay;

import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starting, the handshake, stopping and the trial limit, with the test playing the PC.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StreamingTest {
	/**
	 * JUnit creates a new instance for each test, so each test gets its own activity and manager.
	 */
	ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
	MainActivity activity = controller.get();
	ConfigParams params = field(activity, "configParams");
	Manager manager = field(activity, "manager");

	@After
	public void stopStreaming() {
		// Uses the same arguments as the power switch does.
		manager.end(false, false);
	}

	private static void ip(String... args) throws Exception {
		String[] command = new String[args.length + 1];
		command[0] = "ip";
		System.arraycopy(args, 0, command, 1, args.length);
		// The ip tool must exit with status 0, so the test needs the rights to change links.
		assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
	}

	private boolean menuBack() {
		// The session must be inactive, the menu must be shown, the settings button must be back,
		// and the switch must read off.
		return !manager.isActive() && activity.findViewById(android.R.id.content) != null
				&& field(field(activity, "mainDisplay"), "active").equals(true)
				&& item(activity, SETTINGS_BUTTON, null) != null && item(activity, SWITCH_BUTTON, null).getValue().equals(false);
	}

	@Test
	public void powerSwitchListensAndBroadcasts() throws Exception {
		try (DatagramSocket discovery = new DatagramSocket(null)) {
			// Bound to the broadcast address, so the socket receives the phone's discovery
			// packets.
			discovery.bind(new InetSocketAddress("10.99.0.255", 7777));
			discovery.setSoTimeout(3000);
			tap(activity, SWITCH_BUTTON);

			assertTrue(manager.isActive());
			assertEquals("WIFI", params.net.networkType);
			assertEquals("10.99.0.1", params.net.localIp);
			assertEquals(true, item(activity, SWITCH_BUTTON, null).getValue());
			assertNull(item(activity, SETTINGS_BUTTON, null));
			assertNull(item(activity, EXTRA_BUTTON, null));
			assertNotNull(item(activity, INERT, activity.getString(R.string.startPressed)));
			tap(activity, USB_BUTTON);
			assertNull("while waiting, taps go to the activity", shadowOf(activity).getNextStartedActivity());

			DatagramPacket packet = new DatagramPacket(new byte[8], 8);
			discovery.receive(packet);
			long first = System.currentTimeMillis();
			assertEquals(1, packet.getLength());
			// Each discovery packet is a single byte with the value 101.
			assertEquals(101, packet.getData()[0]);
			discovery.receive(packet);
			long interval = System.currentTimeMillis() - first;
			// The bounds of 700 to 1500 ms leave room around the expected 900 ms interval.
			assertTrue("discovery every 900 ms, was " + interval, interval > 700 && interval < 1500);
		}
		// Shows the manager is also listening on the video port.
		connect(params.videoPort).close();
	}

	@Test
	public void noNetworkStartsNothing() throws Exception {
		// With wlan0 down the broadcast lookup fails. The link is restored in finally so that
		// later tests keep the network.
		ip("link", "set", "wlan0", "down");
		try {
			tap(activity, SWITCH_BUTTON);
		} finally {
			ip("link", "set", "wlan0", "up");
		}
		waitFor(() -> activity.getString(R.string.noNetwork).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(manager.isActive());
		assertNotNull(item(activity, SETTINGS_BUTTON, null));
	}

	@Test
	public void handshakeSendsTheConfigAndRefusesBadReplies() throws Exception {
		// Each case pairs the PC's reply with the error text the phone is expected to show.
		String[][] cases = {
				{"{\"version\":\"std2\",\"code\":\"nokey_defaulttglibva\"}", "Wrong server license"},
				{"{\"version\":\"std2\",\"code\":\"nokey_otherprovider\"}", "Wrong server provider"},
				{"{\"version\":\"std3\",\"code\":\"nokey_defaulttglibva\"}", "Configuration error, update server"},
				{"not a reply", "Failed init config B"}};
		for (String[] c : cases) {
			// Each round starts a new session, since the previous round waited for menuBack.
			tap(activity, SWITCH_BUTTON);
			try (Socket pc = connect(params.videoPort)) {
				byte[] buffer = new byte[8192];
				// A single read of up to 8192 bytes is taken as the whole JSON config.
				JSONObject config = new JSONObject(new String(buffer, 0, pc.getInputStream().read(buffer), StandardCharsets.UTF_8));
				assertEquals(640, config.getInt("width"));
				assertEquals(360, config.getInt("height"));
				assertEquals(params.lensCenterValues[0], config.getDouble("lensCenterX"), 1e-6);
				assertEquals(params.warpValues[1], config.getDouble("warpY"), 1e-6);
				assertEquals("none,mjpeg,limelight", config.getString("videoSupport"));
				assertEquals(Consts.VERSION_NAME, config.getString("version"));
				assertEquals(5, config.getString("ref").length());

				pc.getOutputStream().write(c[0].getBytes(StandardCharsets.UTF_8));
				// The toast starts with "Error: " followed by the case's text.
				waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Error: " + c[1]));
				waitFor(this::menuBack);
			}
		}
	}

	/** Reads the stream until the phone's end byte; false when the stream closes first. */
	private static boolean endByte(InputStream in) throws Exception {
		for (int b = in.read(); b != -1; b = in.read()) {
			// 102 is the phone's end byte.
			if (b == 102) return true;
		}
		return false;
	}

	@Test
	public void leavingTheActivityEndsTheSessionAndKeepsItsValues() throws Exception {
		// These values should survive the pause through saveSettings.
		params.lens = true;
		params.speedOverQuality = 2;
		params.socialExtraTimeMinutes = 10;
		Socket pc = behindLicence(activity, reply("mjpeg", "none", 0));
		waitFor(() -> field(manager, "surfaceView") != null);
		assertEquals(101, pc.getInputStream().read());
		java.io.DataOutputStream out = new java.io.DataOutputStream(pc.getOutputStream());
		out.writeInt(13 << 24);
		out.writeInt(3 << 24 | 600000);
		// The renderer is reached through the manager's surface view; the wait confirms the PC's
		// commands reached it.
		Object renderer = field(field(manager, "surfaceView"), "renderer");
		waitFor(() -> ((float[]) field(renderer, "lensCenterValues"))[0] == 0.6f);
		// The session is made to look 330 s old, 5.5 minutes, and the assertions below expect the
		// extra minutes to drop from 10 to 5.
		setField(manager, "startTime", System.currentTimeMillis() - 330000);

		// Runs onPause: the session ends, the settings are saved and the sensors may stop.
		controller.pause();
		assertTrue("the PC is told the stream ends", endByte(pc.getInputStream()));
		assertEquals(0.6f, params.lensCenterValues[0], 0);
		assertEquals("the renderer's reset values are kept", 0f, params.screenCenterValues[0], 0);
		assertEquals(5, params.socialExtraTimeMinutes);
		// The reduced value must also be in the stored preferences.
		assertEquals(5, activity.getSharedPreferences("prefs", 0).getInt("socialExtraTimeMinutes", -1));
		assertTrue(ShadowLog.getLogsForTag("Analytics").stream().anyMatch(log -> log.msg.contains("category=sessionDuration")));
		waitFor(this::menuBack);
		assertTrue(((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0) instanceof MainDisplay);
	}

	@Test
	public void powerSwitchStopsAStreamAndAServerResetRestartsIt() throws Exception {
		Socket pc = behindLicence(activity, reply("none", "normal", 7781));
		// 7781 is the sensor port sent in the reply.
		Socket sensors = connect(7781);
		float[] data = new float[6];
		// Each call sends a copy with index 3 raised by one, so each sample differs from the last.
		waitFor(() -> {
			data[3] += 1;
			((com.landato.trinus.sensor.SensorProcessor) field(activity, "sensorProcessor")).addData(data.clone());
			return true;
		});
		// A linger time of 0 makes close send a TCP reset instead of an orderly close.
		sensors.setSoLinger(true, 0);
		sensors.close();
		// The old video connection is kept so a new one can be told apart after the restart.
		Object listening = field(manager, "videoConnection");
		waitFor(() -> {
			data[3] += 1;
			((com.landato.trinus.sensor.SensorProcessor) field(activity, "sensorProcessor")).addData(data.clone());
			// Active again with a different video connection means the session restarted.
			return manager.isActive() && field(manager, "videoConnection") != listening;
		});
		assertTrue("the PC's video connection was ended", endByte(pc.getInputStream()));
		connect(params.videoPort).close();
		waitFor(this::menuBack);

		pc = behindLicence(activity, reply("none", "normal", 7781));
		waitFor(() -> item(activity, INERT, activity.getString(R.string.stream)) != null);
		int toasts = ShadowToast.shownToastCount();
		tap(activity, SWITCH_BUTTON);
		assertTrue(endByte(pc.getInputStream()));
		waitFor(this::menuBack);
		// The sleep and one more waitFor let any queued toast run before the count is compared.
		Thread.sleep(200);
		waitFor(() -> true);
		assertEquals("a stop is no error", toasts, ShadowToast.shownToastCount());
	}

	@Test
	public void trialEndsTheSessionAfterThirtyMinutes() throws Exception {
		behindLicence(activity, reply("none", "none", 0));
		waitFor(() -> field(manager, "timer") != null);
		Timer timer = field(manager, "timer");
		// Takes the task at index 1 of the Timer's internal queue array as the expiry task.
		TimerTask expiry = ((TimerTask[]) field(field(timer, "queue"), "queue"))[1];
		long delay = expiry.scheduledExecutionTime() - System.currentTimeMillis();
		// 29 to 30 minutes is 1,740,000 to 1,800,000 ms.
		assertTrue("due in 30 minutes, was " + delay, delay > 29 * 60000 && delay <= 30 * 60000);

		// Runs the expiry directly on the test thread instead of waiting 30 minutes.
		expiry.run();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.testExpiredTitle), shadowOf(dialog).getTitle());
		waitFor(this::menuBack);
		// The negative button is expected to open the full version's market page.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("market://details?id=com.landato.trinus.full", shadowOf(activity).getNextStartedActivity().getDataString());
	}
}
