/*
 * Tests how CustomConfigChooser picks an EGL configuration. It takes the offered config whose red,
 * green, blue and alpha sizes equal 8, 8, 8, 0. With no such match it takes the first offered and
 * shows a toast. With none offered it throws IllegalArgumentException and toasts an error. Egl is
 * a hand-written EGL10 whose eglChooseConfig returns every Config it holds and whose
 * eglGetConfigAttrib answers from each Config's rgba array. Its remaining methods return null,
 * false or 0.
 */
package com.landato.trinus.video;

import static com.landato.trinus.TestSupport.field;
import static com.landato.trinus.TestSupport.waitFor;
import static org.junit.Assert.*;

import com.landato.trinus.Manager;
import com.landato.trinus.R;
import com.landato.trinus.activity.MainActivity;

import java.util.Arrays;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * How the GL view's configuration is chosen from what EGL offers.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomConfigChooserTest {
	MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	/**
	 * With these arguments the chooser is expected to pick a config of sizes 8, 8, 8, 0, as the
	 * first test shows.
	 */
	CustomConfigChooser chooser = new CustomConfigChooser((Manager) field(activity, "manager"), 8, 8, 8, 0, 0, 0);

	static class Config extends EGLConfig {
		/**
		 * Order is red, green, blue, alpha, matching the attribute list in eglGetConfigAttrib.
		 */
		final int[] rgba;

		Config(int... rgba) {
			this.rgba = rgba;
		}
	}

	/**
	 * An EGL that offers these configurations. Written out in full: a Proxy would load EGL10's
	 * constants, whose native set-up is missing here.
	 */
	static class Egl implements EGL10 {
		final Config[] configs;

		Egl(Config... configs) {
			this.configs = configs;
		}

		/**
		 * Ignores the requested spec and size. A call with null out only reports the count, while
		 * a call with an array fills it, which must hold at least configs.length entries.
		 */
		public boolean eglChooseConfig(EGLDisplay d, int[] spec, EGLConfig[] out, int size, int[] count) {
			if (out != null) System.arraycopy(configs, 0, out, 0, configs.length);
			count[0] = configs.length;
			return true;
		}

		public boolean eglGetConfigAttrib(EGLDisplay d, EGLConfig config, int attribute, int[] value) {
			// Maps the four colour attributes to indexes 0 to 3. Any other attribute gives index
			// -1 and an ArrayIndexOutOfBoundsException, so the chooser may query only these four
			// here.
			value[0] = ((Config) config).rgba[Arrays.asList(EGL_RED_SIZE, EGL_GREEN_SIZE, EGL_BLUE_SIZE, EGL_ALPHA_SIZE).indexOf(attribute)];
			return true;
		}

		/**
		 * The rest exist only to complete the interface.
		 */
		public boolean eglCopyBuffers(EGLDisplay d, EGLSurface s, Object o) { return false; }
		public EGLContext eglCreateContext(EGLDisplay d, EGLConfig c, EGLContext s, int[] a) { return null; }
		public EGLSurface eglCreatePbufferSurface(EGLDisplay d, EGLConfig c, int[] a) { return null; }
		public EGLSurface eglCreatePixmapSurface(EGLDisplay d, EGLConfig c, Object o, int[] a) { return null; }
		public EGLSurface eglCreateWindowSurface(EGLDisplay d, EGLConfig c, Object o, int[] a) { return null; }
		public boolean eglDestroyContext(EGLDisplay d, EGLContext c) { return false; }
		public boolean eglDestroySurface(EGLDisplay d, EGLSurface s) { return false; }
		public boolean eglGetConfigs(EGLDisplay d, EGLConfig[] c, int s, int[] n) { return false; }
		public EGLContext eglGetCurrentContext() { return null; }
		public EGLDisplay eglGetCurrentDisplay() { return null; }
		public EGLSurface eglGetCurrentSurface(int w) { return null; }
		public EGLDisplay eglGetDisplay(Object o) { return null; }
		public int eglGetError() { return 0; }
		public boolean eglInitialize(EGLDisplay d, int[] v) { return false; }
		public boolean eglMakeCurrent(EGLDisplay d, EGLSurface a, EGLSurface b, EGLContext c) { return false; }
		public boolean eglQueryContext(EGLDisplay d, EGLContext c, int a, int[] v) { return false; }
		public String eglQueryString(EGLDisplay d, int n) { return null; }
		public boolean eglQuerySurface(EGLDisplay d, EGLSurface s, int a, int[] v) { return false; }
		public boolean eglReleaseThread() { return false; }
		public boolean eglSwapBuffers(EGLDisplay d, EGLSurface s) { return false; }
		public boolean eglTerminate(EGLDisplay d) { return false; }
		public boolean eglWaitGL() { return false; }
		public boolean eglWaitNative(int e, Object o) { return false; }
	}

	@Test
	public void takesTheExactColourSizesElseTheFirstOffered() {
		Config rgba = new Config(8, 8, 8, 8), rgb = new Config(8, 8, 8, 0), small = new Config(5, 6, 5, 0);
		// The exact 8, 8, 8, 0 config wins even though an 8, 8, 8, 8 config is offered first, and
		// no toast is shown.
		assertSame(rgb, chooser.chooseConfig(new Egl(rgba, rgb), null));
		assertNull(ShadowToast.getTextOfLatestToast());

		// Nothing matches exactly, so the first offered config is returned. Its toast is awaited
		// with waitFor rather than checked at once.
		assertSame(small, chooser.chooseConfig(new Egl(small, rgba), null));
		waitFor(() -> activity.getString(R.string.betterQualityOpenGLNoMatch).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void noConfigurationFailsTheStream() {
		try {
			// An empty offer cannot be satisfied; the chooser throws and its toast contains the
			// trimmed error text.
			chooser.chooseConfig(new Egl(), null);
			fail();
		} catch (IllegalArgumentException expected) {
			waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains(activity.getString(R.string.betterQualityOpenGLError).trim()));
		}
	}
}
