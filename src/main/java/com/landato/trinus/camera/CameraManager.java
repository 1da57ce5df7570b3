/*
 * Opens the first back-facing camera, streams its preview into a SurfaceView and watches the
 * average brightness of analysed frames for a dark-bright alternation. begin sets up preview
 * sizes, frame rates and a single reusable callback buffer. The SurfaceHolder callbacks then bind
 * the display and restart the preview, and surfaceDestroyed releases the camera. onPreviewFrame
 * samples a grid of luma bytes at most once per BASE_DELAY and classifies the frame as black or
 * white; after two opposite transitions it reports BASIC_GESTURE to the consumer. show and
 * showDesktop switch between a full-width, higher-rate preview and a 20x20, lowest-rate one, and
 * onTop records which is active.
 */
package com.landato.trinus.camera;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.landato.trinus.activity.MainActivity;

import java.util.LinkedList;
import java.util.List;

public class CameraManager implements Camera.PreviewCallback,
		SurfaceHolder.Callback, CameraConsumer {

	/**
	 * Frame classes, plus the two transition markers queued in prevStates.
	 */
	enum State {UNDEFINED, BLACK, WHITE, WHITE_TO_BLACK, BLACK_TO_WHITE}
	
	/**
	 * Open camera, or null before begin, after end, or when no back camera was found; end,
	 * surfaceChanged and surfaceCreated skip their work while it is null.
	 */
	Camera camera;
	SurfaceView surface;
	SurfaceHolder holder; 
	/**
	 * lowSize is the narrowest supported preview size, used while hidden; highSize is fixed at
	 * 640x480 and used while shown.
	 */
	Camera.Size lowSize, highSize;
	/**
	 * Sentinel start values: begin keeps in lowFrameRate the supported range with the smallest
	 * minimum, and in highFrameRate the one with the largest minimum below 30000; ranges are in
	 * frames per second times 1000.
	 */
	int[] lowFrameRate = {999999, 999999};
	int[] highFrameRate = {0, 0};
    long lastTime;
    static final int IMAGE_DIV = 7;	// sampling grid divisions per axis
    static final int BASE_DELAY = 300;	// minimum delay between analysed frames
    static final int SECONDARY_DELAY = 600;	// delay after the surface changes
    /**
     * Thresholds on the 0-255 average luma; an average between them leaves state unchanged, so a
     * frame must clearly cross one to register.
     */
    int blackThreshold = 5;
    int whiteThreshold = 80;
    byte[] previewBuffer = null;
    /**
     * Falls back to this object, so by default a gesture toggles show.
     */
    CameraConsumer consumer = null;
    /**
     * True while the full-size preview is active; it also picks the frame size onPreviewFrame
     * assumes.
     */
    boolean onTop = false;
    int viewWidth;
    State state = State.UNDEFINED, prevState = State.UNDEFINED;
    /**
     * Transitions seen since the last gesture check cleared the list.
     */
    LinkedList<State> prevStates = new LinkedList<State>();

    
    public boolean begin(SurfaceView surf, int viewWidth) {
    	return begin(surf, null, viewWidth);
    }

    /**
     * Returns true only when a back camera opened and its parameters listed preview sizes; a null
     * consumer makes this object handle its own gestures.
     */
    public boolean begin(SurfaceView surf, CameraConsumer consumer, int viewWidth) {
    	this.surface = surf;
    	this.viewWidth = viewWidth;
        if(consumer != null) this.consumer = consumer;
        else this.consumer = this;
        
        boolean opened = false;
        try {
            // Releases any camera a previous begin left open, so begin can be called again.
            end();
            
            Camera.CameraInfo info = new Camera.CameraInfo();
        	// Opens the first back-facing camera by index; with none, camera stays null and begin
        	// returns false without logging.
        	for(int camIdx = 0; camIdx < Camera.getNumberOfCameras(); camIdx++) {
	            Camera.getCameraInfo(camIdx, info);
	            if(info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
	                camera = Camera.open(camIdx);
	                break;
	            }
        	}
            if(camera != null) {
            
	            holder = surface.getHolder();
	            holder.addCallback(this);	// Surface listener (created/changed/destroyed)

	            Camera.Parameters cameraParams = camera.getParameters();
	            List<Camera.Size> supportedPreviewSizes = cameraParams.getSupportedPreviewSizes();
	            if(supportedPreviewSizes != null) {
		            lowSize = camera.new Size(1280, 720);
		            highSize = camera.new Size(640, 480);
		            for(Camera.Size size : supportedPreviewSizes) {
		            	// Starting from a width of 1280, a supported size is taken only if it is
		            	// narrower, leaving the narrowest one.
		            	if(size.width < lowSize.width) lowSize = size;
		            }
		            cameraParams.setPreviewSize(highSize.width, highSize.height);
		            
		            List<int[]> supportedFrameRates = cameraParams.getSupportedPreviewFpsRange();
		            for(int[] rates : supportedFrameRates) {
		            	// E.g. ranges {15000,15000}, {7000,30000} and {30000,30000} give low
		            	// 7000-30000 and high 15000-15000, since 30000 is not below the limit.
		            	if(rates[0] < lowFrameRate[0]) {
		            		lowFrameRate[0] = rates[0];
		            		lowFrameRate[1] = rates[1];
		            	}
		            	if(rates[0] > highFrameRate[0] && rates[0] < 30000) {
		            		highFrameRate[0] = rates[0];
		            		highFrameRate[1] = rates[1];
		            	}
		            }
		            // A camera with no range starting below 30 fps shows at its low range too.
		            if(highFrameRate[1] == 0) highFrameRate = lowFrameRate;
		            // The preview starts at the low range; show(true) below switches it to the
		            // high range and size.
		            cameraParams.setPreviewFpsRange(lowFrameRate[0], lowFrameRate[1]);

		            // A refused parameter set is only logged, and setup goes on with whatever the
		            // camera accepts.
		            try {
		            	camera.setParameters(cameraParams);
		            } catch(RuntimeException e) {
		            	Log.e("trinus", "Unable to set parameters on init", e);
		            }
		            int format = cameraParams.getPreviewFormat();
		            int bits = ImageFormat.getBitsPerPixel(format);
		            // Sized for highSize; in a 12-bit format such as NV21 this is 640*480*12/8 =
		            // 460800 bytes.
		            int bufSize = (highSize.width * highSize.height * bits) / 8;
		            previewBuffer = new byte[bufSize];
		            // With setPreviewCallbackWithBuffer, frames arrive only while a queued buffer
		            // is free, so onPreviewFrame hands this one buffer back after each frame.
		            camera.addCallbackBuffer(previewBuffer);
		            camera.setPreviewCallbackWithBuffer(this);
		            
		            Log.i("trinus", "Camera set parameters, lowSize "+lowSize.width+"x"+lowSize.height+", highSize "+highSize.width+"x"+highSize.height+
		            		", lowFps "+lowFrameRate[0]+"-"+lowFrameRate[1]+", highFps "+highFrameRate[0]+"-"+highFrameRate[1]+", bufferSize "+previewBuffer.length);
		            Log.i("trinus", "Actual parameters "+cameraParams.getPreviewSize().width+"x"+cameraParams.getPreviewSize().height+" "+
		            		cameraParams.getPreviewFormat());
		            
		            opened = true;
		            show(true);
	            }
	            else {
	            	// Reached when the parameters list no preview sizes; the camera is released
	            	// and false returned.
	            	Log.e("trinus", "Failed to access camera");
	            	end();
	            }
            }
        }
        catch(Exception e) {
        	// Any failure during setup releases the camera, and begin returns false.
        	Log.e("trinus", "Error starting camera "+e);
        	end();
        	e.printStackTrace();
        }
        return opened;
    }
    
	/**
	 * No range checks; an average below low wins over one above high, as the black test runs
	 * first.
	 */
	public void setSensitivity(int low, int high) {
		blackThreshold = low;
		whiteThreshold = high;
	}

    /**
     * Needs an open camera. Hidden, the surface shrinks to 20x20 with the lowest rate and size;
     * shown, it takes viewWidth and the high rate and size. Without layout params only z-order and
     * onTop change.
     */
    public void show(boolean show) {
        surface.setZOrderOnTop(show);
        ViewGroup.LayoutParams surfaceParam = surface.getLayoutParams();
        if(surfaceParam != null) {
	        Camera.Parameters cameraParams = camera.getParameters();
	        System.out.println(show);
	        if(!show) {
	            surfaceParam.width = 20;
	            surfaceParam.height = 20;
		        cameraParams.setPreviewFpsRange(lowFrameRate[0], lowFrameRate[1]);
		        cameraParams.setPreviewSize(lowSize.width, lowSize.height);
	        }
	        else {
	            surfaceParam.width = viewWidth;
	            surfaceParam.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		        cameraParams.setPreviewFpsRange(highFrameRate[0], highFrameRate[1]);
		        cameraParams.setPreviewSize(highSize.width, highSize.height);
	        }
            try {
            	// The size can't change while the preview runs; surfaceChanged starts it again once
            	// the new layout lands.
            	camera.stopPreview();
            	camera.setParameters(cameraParams);
            } catch(RuntimeException e) {
            	Log.e("trinus", "Unable to set parameters on show", e);
            	end();
            }
            surface.setLayoutParams(surfaceParam);
        }
        onTop = show;
    }
    
	/**
	 * Same switch as show, but only when show differs from onTop. The layout change goes through
	 * runOnUiThread, since Android views may only be changed on the UI thread, while camera
	 * parameters are set on the calling thread.
	 */
	public void showDesktop(final MainActivity activity, boolean show) {
        if(show != onTop) {
	        final ViewGroup.LayoutParams surfaceParam = surface.getLayoutParams();
	        if(surfaceParam != null) {
		        surface.setZOrderOnTop(show);
		        Camera.Parameters cameraParams = camera.getParameters();
		        System.out.println(show);
		        if(!show) {
		        	surfaceParam.width = 20;
		        	surfaceParam.height = 20;
			        cameraParams.setPreviewFpsRange(lowFrameRate[0], lowFrameRate[1]);
			        cameraParams.setPreviewSize(lowSize.width, lowSize.height);
		        }
		        else {
		        	surfaceParam.width = viewWidth;
		        	surfaceParam.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			        cameraParams.setPreviewFpsRange(highFrameRate[0], highFrameRate[1]);
			        cameraParams.setPreviewSize(highSize.width, highSize.height);
		        }
		        try {
		        	camera.stopPreview();
		        	camera.setParameters(cameraParams);
		        } catch(RuntimeException e) {
		        	Log.e("trinus", "Unable to set parameters on show", e);
		        	end();
		        }
		    	activity.runOnUiThread(new Runnable() {
				    @Override
				    public void run() {
			    		surface.setLayoutParams(surfaceParam);
				    }
				});
	        }
	        onTop = show;
		}
    }

    /**
     * The frame callback is detached before stopping and releasing; nulling camera makes repeat
     * calls do nothing and lets begin reopen.
     */
    public void end() {
        if(camera != null) {
        	camera.setPreviewCallbackWithBuffer(null);
        	camera.stopPreview();
            camera.release();
            camera = null;
	    }
    }
    
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Setting lastTime ahead of now means that, with BASE_DELAY added, the first analysis
        // waits at least 600 + 300 = 900 ms after each surface change.
        lastTime = System.currentTimeMillis() + SECONDARY_DELAY;	// initial & double delay to make sure view is displayed
        // Restarts the preview that show stops before resizing.
        if(camera != null) camera.startPreview();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
        if(camera != null) {
            try{
            	// Routes preview frames to this surface; a failure is only printed.
            	camera.setPreviewDisplay(holder);
            }
            catch(Exception e) {
            	e.printStackTrace();
            }
        }
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Releases the camera outright; begin must run again before frames resume.
		end();
	}
	
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		long currentTime = System.currentTimeMillis();
		// Frames within BASE_DELAY of the last analysed one are skipped, but still return their
		// buffer below.
		if(lastTime+BASE_DELAY < currentTime) {
			lastTime = currentTime;
	        // Samples a grid of 6 or 7 points per axis of the size the preview runs at. For a
	        // 320x240 size the steps are 45 and 34, giving 7x7 = 49 points.
	        Camera.Size size = onTop ? highSize : lowSize;
	        // The index below assumes rows of size.width bytes, so size must match the preview
	        // size show last set.
	        int xDiff = size.width/IMAGE_DIV;
	        int yDiff = size.height/IMAGE_DIV;
	        int brightness = 0;
	        for(int x = xDiff; x < size.width; x += xDiff)
	        	for(int y = yDiff; y < size.height; y += yDiff) {
	        		int pixel = size.width*y + x;	// planar data, one intensity per pixel on first byte array
	        		// Masking turns the signed byte into its 0-255 value; without it, bytes above
	        		// 127 would count as negative.
	        		brightness += (0x00FF & data[pixel]);
	        	}
	        // E.g. 49 samples of 255 sum to 12495, giving 255 and WHITE with the default threshold
	        // of 80; a sum under 245 gives under 5 and BLACK.
	        brightness /= (IMAGE_DIV*IMAGE_DIV);
	        if(brightness < blackThreshold) state = State.BLACK;
	        else if(brightness > whiteThreshold) state = State.WHITE;
	        // Only a BLACK/WHITE flip queues a transition; the first classification out of
	        // UNDEFINED queues nothing.
	        if(prevState != state) {
	        	if(prevState == State.WHITE && state == State.BLACK)
	        		prevStates.add(State.WHITE_TO_BLACK);
	        	else if(prevState == State.BLACK && state == State.WHITE)
	        		prevStates.add(State.BLACK_TO_WHITE);
	        	// for now we only respond to alternating events from white to black or viceversa
	        	if(prevStates.size() >= 2) {
	        		// Once two transitions are queued, the gesture fires if they alternate, and
	        		// the list is cleared either way, so each gesture needs a fresh sequence such
	        		// as WHITE, BLACK, WHITE.
	        		if((prevStates.get(0) == State.WHITE_TO_BLACK && prevStates.get(1) == State.BLACK_TO_WHITE) ||
	        				(prevStates.get(0) == State.BLACK_TO_WHITE && prevStates.get(1) == State.WHITE_TO_BLACK))
	        			consumer.cameraEvent(CameraEvent.BASIC_GESTURE);
	        		prevStates.clear();
	        	}
	        }
	        prevState = state;
		}
		// Runs for every frame, analysed or not; without it no further frames would be delivered.
		camera.addCallbackBuffer(previewBuffer);
	}

	@Override
	public void cameraEvent(CameraEvent event) {
		// Used when begin got no consumer: each gesture toggles between the shown and hidden
		// preview.
		switch (event) {
		case BASIC_GESTURE:
			show(!onTop);
			break;
		}
	}
}
