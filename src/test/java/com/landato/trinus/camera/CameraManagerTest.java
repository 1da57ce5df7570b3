/*
 * Tests that CameraManager turns back-camera preview brightness into gestures. A dark, bright,
 * dark run of frames toggles the preview view between a 20 by 20 square and the requested size.
 * With a consumer attached, the same run is reported as one BASIC_GESTURE event. Frames reach the
 * manager through Robolectric's ShadowCamera preview callback, and the camera info registered with
 * ShadowCamera decides whether begin finds a back camera.
 */
package com.landato.trinus.camera;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

/**
 * Preview brightness gestures from the back camera.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraManagerTest {
	Activity activity = Robolectric.setupActivity(Activity.class);
	SurfaceView view = new SurfaceView(activity);
	CameraManager camera = new CameraManager();

	private void addCamera(int id, int facing) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = facing;
		ShadowCamera.addCameraInfo(id, info);
	}

	/** A preview frame of one brightness, big enough for either preview size, analysed as if the last one came long ago. */
	private void frame(int brightness) {
		// Uses one byte per pixel of the larger size, so the same buffer serves whichever preview
		// size the manager picked.
		byte[] data = new byte[camera.highSize.width * camera.highSize.height];
		Arrays.fill(data, (byte) brightness);
		camera.lastTime = 0;
		// Needs begin to have opened camera.camera first, since the frame goes to that camera's
		// shadow.
		shadowOf(camera.camera).invokePreviewCallback(data);
	}

	@Test
	public void darkBrightDarkTogglesThePreview() {
		addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
		activity.setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// The 400 is the size the view takes while the preview is shown, as the next assertion
		// checks.
		assertTrue(camera.begin(view, 400));
		assertEquals(400, view.getLayoutParams().width);

		frame(0);
		frame(255);
		frame(0);
		// Brightness 0, then 255, then 0 completes one gesture, which shrinks the view to 20 in
		// both directions.
		assertEquals(20, view.getLayoutParams().width);
		assertEquals(20, view.getLayoutParams().height);
		frame(255);
		frame(0);
		// A second full gesture brings the view back to the requested 400.
		assertEquals(400, view.getLayoutParams().width);
	}

	@Test
	public void onlyAlternatingChangesMakeAGesture() {
		addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT);
		// Only a front camera is registered, so begin finds no back camera and returns false.
		assertFalse("no back camera", camera.begin(view, 400));

		addCamera(1, Camera.CameraInfo.CAMERA_FACING_BACK);
		List<CameraConsumer.CameraEvent> events = new ArrayList<CameraConsumer.CameraEvent>();
		// Passes a consumer this time, so each gesture is collected into events.
		assertTrue(camera.begin(view, events::add, 400));
		frame(0);
		frame(40);
		assertTrue("between the thresholds nothing changes", events.isEmpty());
		// Sequence so far is 0, 40, 255, 40, 255. The 40 frames count as neither dark nor bright,
		// so no dark, bright, dark run is complete yet.
		frame(255);
		frame(40);
		frame(255);
		assertTrue(events.isEmpty());
		// This dark frame closes the run begun by 0 and 255, giving exactly one event.
		frame(0);
		assertEquals(Arrays.asList(CameraConsumer.CameraEvent.BASIC_GESTURE), events);
	}
}
