/*
 * GLSurfaceView calls chooseConfig when it creates its EGL context. The first eglChooseConfig call
 * only counts the matches, and the second fills an array of that size. EGL may also return configs
 * with larger sizes than asked, so red, green, blue and alpha are compared exactly, while depth
 * and stencil only need to be at least as large. Problems are reported through the Manager: fail
 * when nothing matches at all, message when only an inexact match exists.
 */
package com.landato.trinus.video;

import android.opengl.GLSurfaceView;
import android.widget.Toast;

import com.landato.trinus.Manager;
import com.landato.trinus.R;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Picks an OpenGL ES 2 configuration with at least the given sizes whose colour sizes match
 * exactly; otherwise the first one offered, with a notice to the user.
 */
public class CustomConfigChooser implements GLSurfaceView.EGLConfigChooser {
	static final int EGL_OPENGL_ES2_BIT = 4;
	Manager mng;
	int red, green, blue, alpha, depth, stencil;

	public CustomConfigChooser(Manager mng, int red, int green, int blue, int alpha, int depth, int stencil) {
		this.mng = mng;
		this.red = red;
		this.green = green;
		this.blue = blue;
		this.alpha = alpha;
		this.depth = depth;
		this.stencil = stencil;
	}

	@Override
	public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
		int[] spec = {
				EGL10.EGL_RED_SIZE, red,
				EGL10.EGL_GREEN_SIZE, green,
				EGL10.EGL_BLUE_SIZE, blue,
				EGL10.EGL_ALPHA_SIZE, alpha,
				EGL10.EGL_DEPTH_SIZE, depth,
				EGL10.EGL_STENCIL_SIZE, stencil,
				EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
				EGL10.EGL_NONE};
		int[] count = new int[1];
		// Passing a null array with size 0 asks EGL only for the number of matches, returned in
		// count[0].
		if (!egl.eglChooseConfig(display, spec, null, 0, count) || count[0] <= 0) {
			mng.fail(R.string.betterQualityOpenGLError, null, true, false);
			// fail is called before throwing, since the exception leaves GLSurfaceView without a
			// config.
			throw new IllegalArgumentException("No OpenGL ES 2 configuration matches");
		}
		EGLConfig[] configs = new EGLConfig[count[0]];
		egl.eglChooseConfig(display, spec, configs, configs.length, count);
		// Configs are checked in the order EGL returned them, and the first exact match wins.
		for (EGLConfig config : configs) {
			if (attrib(egl, display, config, EGL10.EGL_RED_SIZE) == red
					&& attrib(egl, display, config, EGL10.EGL_GREEN_SIZE) == green
					&& attrib(egl, display, config, EGL10.EGL_BLUE_SIZE) == blue
					&& attrib(egl, display, config, EGL10.EGL_ALPHA_SIZE) == alpha) {
				return config;
			}
		}
		mng.message(R.string.betterQualityOpenGLNoMatch, Toast.LENGTH_LONG);
		return configs[0];
	}

	private static int attrib(EGL10 egl, EGLDisplay display, EGLConfig config, int attribute) {
		int[] value = new int[1];
		// Returns -1 when reading fails, so that config fails the exact match unless -1 was
		// requested.
		return egl.eglGetConfigAttrib(display, config, attribute, value) ? value[0] : -1;
	}
}
