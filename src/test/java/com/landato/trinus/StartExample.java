/*
 * Builds MainActivity under Robolectric with native graphics on a 640x360 dp landscape screen and
 * saves the menu as a PNG. It then taps the power switch and pumps the main looper every 100 ms,
 * printing each new toast and dialog, and saves a second PNG at the end.
 */
package com.landato.trinus;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.os.Looper;

import com.landato.trinus.activity.MainActivity;
import com.landato.trinus.display.DisplayObject;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start example: the app as a user starts it, with stubs/PcServer.java playing the PC inside
 * stubs/wlan. Left out of the normal test run; the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land")
public class StartExample {

	@Test
	public void start() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		save(activity, "target/start-menu.png");

		System.out.println("Phone: tapping the power switch");
		TestSupport.tap(activity, DisplayObject.Type.SWITCH_BUTTON);
		int toasts = 0;
		AlertDialog dialog = null;
		// Runs at most 200 tenths, about 20 s. Once a toast has been seen, it stops at the next
		// multiple of 20 tenths, so a first toast at tenth 7 ends the loop at tenth 20.
		for (int tenths = 0; tenths < 200 && (toasts == 0 || tenths % 20 != 0); tenths++) {
			// idle runs the tasks that connection threads posted through runOnUiThread; without it
			// no toast or dialog would show.
			shadowOf(Looper.getMainLooper()).idle();
			if (ShadowToast.shownToastCount() > toasts) {
				toasts = ShadowToast.shownToastCount();
				System.out.println("Phone toast: " + ShadowToast.getTextOfLatestToast());
			}
			// Compared by identity, so each new dialog is printed once.
			if (ShadowAlertDialog.getLatestAlertDialog() != dialog) {
				dialog = ShadowAlertDialog.getLatestAlertDialog();
				System.out.println("Phone dialog: " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
			}
			Thread.sleep(100);
		}
		save(activity, "target/start-after.png");
	}

	private static void save(MainActivity activity, String path) throws Exception {
		try (FileOutputStream out = new FileOutputStream(path)) {
			// The decor view is drawn, so the PNG holds the whole window's content.
			TestSupport.draw(activity.getWindow().getDecorView()).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Phone screen written to " + path);
	}
}
