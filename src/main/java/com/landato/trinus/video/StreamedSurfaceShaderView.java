/*
 * Passes streamed frames to a TextureRenderer that draws them with OpenGL ES 2, following the same
 * setup, begin, update, end order as the other surfaces. Rendering happens only when update calls
 * requestRender, and until then the renderer holds the bundled waiting image. Resize commands
 * switch fake 3D and reset the processor's size; every other command becomes a scaled shader
 * value.
 */
package com.landato.trinus.video;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;

import com.landato.trinus.ConfigParams;
import com.landato.trinus.Consts;
import com.landato.trinus.Manager;
import com.landato.trinus.R;

@SuppressLint("NewApi")
public class StreamedSurfaceShaderView extends GLSurfaceView implements
		StreamedSurfaceInt {
	boolean active = true;

	TextureRenderer renderer;
	Manager mng;
	ConfigParams params;
	
	Bitmap currentBitmap = null;

	boolean doubleScreen = false;

	ImageProcessor imageProcessor = null;

	int frames;
	

	public StreamedSurfaceShaderView(Context context) {
		super(context);
	}

	@Override
	public void setup(Manager mng, ConfigParams params) {
		this.mng = mng;
		this.params = params;

		renderer = new TextureRenderer(mng, params);

		getHolder().setFormat(PixelFormat.RGBA_8888);
		
		setEGLConfigChooser(new CustomConfigChooser(mng, 8, 8, 8, 0, 0, 0));
		setEGLContextClientVersion(2);
		setRenderer(renderer);

		//we always refresh manually
		setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		
		setWillNotDraw(false);
		setWillNotCacheDrawing(true);

		setDrawingCacheEnabled(false);
		setSaveEnabled(false);
		
		// The waiting image is handed over with recycling and resize both requested.
		renderer.setBitmap(BitmapFactory.decodeResource(
				getContext().getResources(), R.drawable.waitimage),true,true);
		
	}

	@Override
	public void begin() {
		active = true;
		frames = 0;

		imageProcessor = new ImageProcessor(this, mng, params.frameSkip,!params.imageLowQuality(),params.motionBoost);
		imageProcessor.begin();		
	}

	@Override
	public synchronized void end() {

		active = false;
		try {
			if (imageProcessor != null) {
				imageProcessor.end();
				imageProcessor = null;
			}
		} catch (Exception e) {

		}
	}

	@Override
	public int getFrames() {
		return frames;
	}

	
	@Override
	public void update(Bitmap updatedBitmap, boolean recycleNow, boolean resizeNeeded) {

		// When the renderer does not accept the bitmap, nothing is rendered, and the bitmap is
		// recycled here if the caller allowed it; the frame is counted either way.
		if (renderer.setBitmap(updatedBitmap,recycleNow,resizeNeeded)) {
			requestRender();
		} else {
			if(recycleNow) {
				updatedBitmap.recycle();
			}
		}

		frames++;
	}



	public void grabVideoParams(ConfigParams params) {
		if(renderer!=null) {
			renderer.grabShaderValues(params);
		}
	}

	@Override
	public boolean isReady() {
		return renderer.isReady();
	}


	@Override
	public void processCmd(int key, int value) {
		switch (key) {
		case Consts.CMD_IMAGE_RESIZE_FAKE3D:
			renderer.setFake3d(true);
			// imageProcessor is created in begin(), so these commands need begin() to have run.
			imageProcessor.sizeReset();
			break;
		case Consts.CMD_IMAGE_RESIZE_REAL3D:
			renderer.setFake3d(false);
			imageProcessor.sizeReset();
			break;
		default:
			// Values arrive in millionths. For example, 250000 becomes 0.25.
			renderer.setShaderValue(key, ( value / 1000000f));
		}

	}
}
