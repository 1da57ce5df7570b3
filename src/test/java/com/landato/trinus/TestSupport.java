package com.landato.trinus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.landato.trinus.activity.MainActivity;
import com.landato.trinus.display.DisplayObject;
import com.landato.trinus.display.DisplayText;
import com.landato.trinus.network.ConnectionConsumer;
import com.landato.trinus.network.ConnectionManager;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

/**
 * Taps, waits and field access that the tests share.
 */
public class TestSupport {

	@SuppressWarnings("unchecked")
	public static <T> T field(Object obj, String name) {
		try {
			return (T) find(obj.getClass(), name).get(obj);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	public static void setField(Object obj, String name, Object value) {
		try {
			find(obj.getClass(), name).set(obj, value);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private static Field find(Class<?> c, String name) throws NoSuchFieldException {
		for (; c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(name);
	}

	/** The items MainDisplay draws now. */
	public static List<DisplayObject> items(MainActivity activity) {
		List<DisplayObject> objects = field(field(activity, "mainDisplay"), "drawableObjects");
		synchronized (objects) {
			return new ArrayList<DisplayObject>(objects);
		}
	}

	/** The drawn item of this type, and with this text when one is given. */
	public static DisplayObject item(MainActivity activity, DisplayObject.Type type, String text) {
		for (DisplayObject o : items(activity)) {
			if (o.getType() == type && (text == null || o instanceof DisplayText && text.equals(((DisplayText) o).getText()))) return o;
		}
		return null;
	}

	public static void tap(MainActivity activity, DisplayObject.Type type) {
		tap(activity, item(activity, type, null));
	}

	/** A press and a release at the item's centre, as a finger gives them. */
	public static void tap(Activity activity, DisplayObject o) {
		Rect r = o.getBounds();
		touch(activity, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY());
		touch(activity, MotionEvent.ACTION_UP, r.centerX(), r.centerY());
	}

	public static void touch(Activity activity, int action, int x, int y) {
		MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
		activity.dispatchTouchEvent(e);
		e.recycle();
	}

	/** Runs the main looper's work until the condition holds; fails after 10 s. */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in 10 s");
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The view as the screen shows it. */
	public static Bitmap draw(View view) {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	/** Connects to the phone once it listens there; fails after 10 s. */
	public static Socket connect(int port) throws InterruptedException {
		for (int tries = 0; ; tries++) {
			try {
				Socket socket = new Socket("10.99.0.1", port);
				socket.setSoTimeout(10000);
				return socket;
			} catch (IOException notYet) {
				if (tries == 200) throw new AssertionError("phone not listening on " + port);
				Thread.sleep(50);
			}
		}
	}

	/** A reply to the handshake that selects these streams. */
	public static String reply(String video, String sensor, int sensorPort) {
		return "{\"version\":\"std2\",\"code\":\"x_defaulttglibva\",\"videostream\":\"" + video
				+ "\",\"sensorstream\":\"" + sensor + "\",\"sensorport\":" + sensorPort + "}";
	}

	/**
	 * Starts streaming from behind the licence check: taps the power switch and, once a peer
	 * connects to the phone's video port, runs the handshake's standardConfig step with this reply
	 * on that connection. Returns the peer's socket.
	 */
	public static Socket behindLicence(MainActivity activity, String reply) throws Exception {
		tap(activity, DisplayObject.Type.SWITCH_BUTTON);
		Manager manager = field(activity, "manager");
		Manager.ConfigManagerConnectionConsumer handshake = manager.new ConfigManagerConnectionConsumer();
		Method standardConfig = handshake.getClass().getDeclaredMethod("standardConfig", ConnectionManager.class, JSONObject.class);
		standardConfig.setAccessible(true);
		setField(field(manager, "videoConnection"), "consumer", new ConnectionConsumer() {
			@Override
			public void connected(ConnectionManager connection) {
				try {
					standardConfig.invoke(handshake, connection, new JSONObject(reply));
				} catch (Exception e) {
					throw new AssertionError(e);
				}
			}

			@Override
			public void notConnected(String reason) {
			}
		});
		return connect(((ConfigParams) field(activity, "configParams")).videoPort);
	}
}
