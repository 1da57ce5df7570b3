/*
 * Shows each streamed frame on a plain SurfaceView as two side-by-side eye images. An
 * ImageProcessor created in begin() passes bitmaps to update(). update() swaps the new frame in
 * under lock, posts an invalidate, then waits on a one-permit semaphore that onDraw() releases, so
 * drawing sets the pace of the producer. setup() must run before begin(), because it stores the
 * params and builds the screen rectangles that drawing and the processor rely on. processCmd()
 * moves and shrinks the two eye rectangles, switches fake 3D, or shows a timed two-line notice
 * over both eyes.
 */
package com.landato.trinus.video;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Region.Op;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.landato.trinus.ConfigParams;
import com.landato.trinus.Consts;
import com.landato.trinus.Manager;
import com.landato.trinus.R;
import com.landato.trinus.Utils;
import com.landato.trinus.sensor.SensorProcessor;

import java.util.ArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

@SuppressLint("NewApi")
public class StreamedSurfaceNormalView extends SurfaceView implements
		StreamedSurfaceInt {

	boolean active = true;
	
	Manager mng;
	ConfigParams params;

	/**
	 * Milliseconds a notice stays up, counted from messageStartTime.
	 */
	static final int MESSAGE_DURATION = 6000;
	
	/**
	 * The bitmap halves used as draw sources; onDraw recomputes them for every frame, so a change
	 * in bitmap size needs no extra step.
	 */
	Rect leftBitmapRect = null, rightBitmapRect = null;
	Rect leftScreenRect = null, rightScreenRect = null, fullScreenRect = null;
	/**
	 * Scale values (0 gives the widest margin) and centre offsets, as fractions of the screen
	 * width or height, that setVertsSimple turns into eye rectangles.
	 */
	float xPercentage = 0f, yPercentage = 0f, xOffset = 0f, yOffset = 0f;
	Bitmap currentBitmap = null;

	/**
	 * When true, each eye shows the whole bitmap instead of its own half.
	 */
	boolean fake3d = false;
	/**
	 * Multiplier on the sensor roll angle: -1, 0 or 1, where 0 turns rotation off.
	 */
	int fakeRoll;
	
	ImageProcessor imageProcessor = null;

	Paint paint=new Paint(), backPaint=new Paint();
	
	/**
	 * Guards currentBitmap and the rectangles shared by update, onDraw and the resize commands.
	 */
	Object lock = new Object();
	
	ArrayList<Integer>delays=new ArrayList<Integer>();

	private SurfaceHolder holder;
	/**
	 * False from the moment update stores a frame until onDraw runs.
	 */
	public boolean ready = true;
	int frames;

	long drawElapsedTime, processElapsedTime;
	
	/**
	 * -1 means no notice; a time in the future keeps processCmd from starting a new one.
	 */
	long messageStartTime=-1;
	String message;
	// lets update() wait until onDraw() has picked up the previous frame
	@SuppressWarnings("deprecation")
	private final Semaphore available = new Semaphore(1, false);

	Rect textBounds=new Rect();
	
	
	public StreamedSurfaceNormalView(Context context) {
		super(context);
		fake3d = false;
		
	}


	@Override
	public void setup(Manager mng, ConfigParams params) {
		this.mng = mng;
		this.params = params;
		drawElapsedTime = System.currentTimeMillis();
		processElapsedTime = drawElapsedTime;
		
		// These plain halves only hold until setVertsSimple, called at the end of setup, replaces
		// them with margin-inset rectangles.
		leftScreenRect = new Rect(0,0, params.screenRect.width()/2,  params.screenRect.height());
		rightScreenRect =  new Rect(params.screenRect.width()/2,0,  params.screenRect.width(),  params.screenRect.height());
		leftBitmapRect = new Rect();
		rightBitmapRect = new Rect();
		
		fullScreenRect=params.screenRect;

		holder = getHolder();
		holder.setFormat(PixelFormat.RGB_565);
		// The callback supplies the waiting image and turns on onDraw once the surface exists.
		holder.addCallback(new SurfaceHolderCallback());
		
		paint.setARGB(0xff, 104,57,255);
		backPaint.setColor(Color.GRAY);
		
		setVertsSimple();
	}
	
	/**
	 * The margins use integer division before scaling. Example: 1920x1080 with zero scale and
	 * offsets gives marginX 38 and marginY 21*9=189, so left is (38,189,922,891) and right is
	 * (998,189,1882,891). xOffset moves the two eyes in opposite directions, while yOffset moves
	 * both the same way.
	 */
	public void setVertsSimple() {
		int width=fullScreenRect.width();
		int height=fullScreenRect.height();
		float marginX=(width / 50)*(1f-xPercentage);
		float marginY=((height / 50)*(1f-yPercentage))*9f;
		leftScreenRect = new Rect((int)(marginX+xOffset*width), (int)(marginY+yOffset*height), (int)(params.screenRect.width()/2-marginX+xOffset*width),  (int)(params.screenRect.height()-marginY+yOffset*height));
		rightScreenRect = new Rect((int)(width/2+marginX-xOffset*width), (int)(marginY+yOffset*height), (int)(width-marginX-xOffset*width),  (int)(params.screenRect.height()-marginY+yOffset*height));
	}
	
	@Override
	public int getFrames() {
		return frames;
	}
	
	@Override
	public void begin() {
		
		active = true;
		frames = 0;
		// No message is set yet, but a start time two seconds ahead blocks lens notices from
		// processCmd for that period.
		messageStartTime=System.currentTimeMillis()+2000;

		imageProcessor = new ImageProcessor(this, mng, params.frameSkip,!params.imageLowQuality(),params.motionBoost);
		imageProcessor.begin();
		
		fakeRoll = 0;
		// params.fakeRoll 1 maps to -1, 2 maps to 1, and any other value leaves rotation off.
		if(params.fakeRoll == 1) {
			fakeRoll = -1;
		} else if(params.fakeRoll == 2) {
			fakeRoll = 1;
		}
	}

	@Override
	public synchronized void end() {

		active = false;

		if (imageProcessor != null) {
			imageProcessor.end();
			imageProcessor = null;
		}
	}

	@Override
	public void update(Bitmap updatedBitmap, boolean recycleOld, boolean resized) {

		synchronized (lock){
		
			// The old frame is recycled only while the lock is held, so onDraw can never draw it
			// in the middle of the swap.
			if(recycleOld && currentBitmap!=null) {
				currentBitmap.recycle();
			}
			ready = false;
			currentBitmap=updatedBitmap;
		}
		
		// Schedules onDraw on the UI thread; the wait below then lasts until that draw has
		// started.
		postInvalidate();
		
		try {
			// The semaphore starts with one permit, so the first update returns at once and every
			// later one waits for onDraw. If the thread is interrupted, the trace is printed and
			// the frame is still counted.
			while (!available.tryAcquire(5, TimeUnit.MILLISECONDS)) {
				Thread.yield();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		frames++;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		ready = true;
		// The permit is released before the null check, so a skipped draw still unblocks update.
		available.release();
		
		// Drawing a recycled bitmap throws, so a frame recycled by update or surfaceDestroyed, or
		// none at all, is skipped.
		if (currentBitmap == null || currentBitmap.isRecycled()) {
			return;
		}
		
		// Example: a 1280-wide bitmap gives source columns 0–640 for the left eye and 640–1280 for
		// the right.
		synchronized (lock) {

			leftBitmapRect.left = 0;
			leftBitmapRect.right = currentBitmap.getWidth() / 2;
			leftBitmapRect.top = 0;
			leftBitmapRect.bottom = currentBitmap.getHeight();
			rightBitmapRect.left = currentBitmap.getWidth() / 2;
			rightBitmapRect.right = currentBitmap.getWidth();
			rightBitmapRect.top = 0;
			rightBitmapRect.bottom = currentBitmap.getHeight();

			// Each rotating branch clips to its eye rectangle so the turned image cannot spill
			// into the other eye, and it turns about that eye's centre by the sensor roll times
			// fakeRoll. save/restore keeps the clip and rotation for one eye from carrying over to
			// the next.
			if (fake3d) {
				if (fakeRoll != 0) {
					canvas.save(Canvas.MATRIX_SAVE_FLAG);
					canvas.clipRect(leftScreenRect, Op.REPLACE);
					canvas.rotate(SensorProcessor.sensorData[5] * fakeRoll,leftScreenRect.centerX(), leftScreenRect.centerY());
					canvas.drawBitmap(currentBitmap, null, leftScreenRect, null);
					canvas.restore();
					canvas.save(Canvas.MATRIX_SAVE_FLAG);
					canvas.clipRect(rightScreenRect, Op.REPLACE);
					canvas.rotate(SensorProcessor.sensorData[5] * fakeRoll,rightScreenRect.centerX(), rightScreenRect.centerY());
					canvas.drawBitmap(currentBitmap, null, rightScreenRect,null);
					canvas.restore();
				} else {
					canvas.drawBitmap(currentBitmap, null, leftScreenRect, null);
					canvas.drawBitmap(currentBitmap, null, rightScreenRect,null);
				}
			} else {
				if (fakeRoll != 0) {
					canvas.save(Canvas.MATRIX_SAVE_FLAG);
					canvas.clipRect(leftScreenRect, Op.REPLACE);
					canvas.rotate(SensorProcessor.sensorData[5] * fakeRoll,leftScreenRect.centerX(), leftScreenRect.centerY());
					canvas.drawBitmap(currentBitmap, leftBitmapRect,leftScreenRect, null);
					canvas.restore();
					canvas.save(Canvas.MATRIX_SAVE_FLAG);
					canvas.clipRect(rightScreenRect, Op.REPLACE);
					canvas.rotate(SensorProcessor.sensorData[5] * fakeRoll,rightScreenRect.centerX(), rightScreenRect.centerY());
					canvas.drawBitmap(currentBitmap, rightBitmapRect,rightScreenRect, null);
					canvas.restore();
				} else {
					canvas.drawBitmap(currentBitmap, leftBitmapRect,leftScreenRect, null);
					canvas.drawBitmap(currentBitmap, rightBitmapRect,rightScreenRect, null);
				}
			}
	
			if(message!=null && messageStartTime>0) {
				String l1=message;
				String l2="";
				
				// an underscore splits the message into two lines
				int ind=message.indexOf("_");
				// ind>0 means an underscore at the very start does not split. For example "Lens
				// correction_is disabled" becomes "Lens correction" over "is disabled".
				if(ind>0) {
					l1=message.substring(0,ind);
					l2=message.substring(ind+1, message.length());
				}
				
				// The bounds of the first half of the message set the height of the grey boxes.
				// The boxes span 10–40% and 60–90% of the width around the vertical centre, and
				// the second line sits two text heights below the first.
				paint.getTextBounds(message.substring(0, message.length()/2), 0, message.length()/2, textBounds);
				canvas.drawRect(0.1f*fullScreenRect.width(), textBounds.top+fullScreenRect.height()/2, 0.4f*fullScreenRect.width()   ,textBounds.bottom+textBounds.height()*2+fullScreenRect.height()/2, backPaint );
				canvas.drawRect(0.6f*fullScreenRect.width(), textBounds.top+fullScreenRect.height()/2, 0.9f*fullScreenRect.width()   ,textBounds.bottom+textBounds.height()*2+fullScreenRect.height()/2, backPaint );
				canvas.drawText(l1, fullScreenRect.width()*0.125f, fullScreenRect.height()/2, paint);
				canvas.drawText(l1, fullScreenRect.width()*0.625f, fullScreenRect.height()/2, paint);
				canvas.drawText(l2, fullScreenRect.width()*0.125f, fullScreenRect.height()/2+textBounds.height()*2, paint);
				canvas.drawText(l2, fullScreenRect.width()*0.625f, fullScreenRect.height()/2+textBounds.height()*2, paint);
	
				// The notice is only cleared during a draw, so it can stay up past its duration if
				// no frame arrives.
				if(messageStartTime+MESSAGE_DURATION<System.currentTimeMillis()) {
					message=null;
					messageStartTime=-1;
				}
			}
		} // lock

	}
	
	/**
	 * Sets the text size so the measured text fills 40% of spaceWidth. Example: spaceWidth 960 and
	 * a measured width of 1200 at size 100 give fac 0.8, so the size becomes 32.
	 */
	private void textCalc(String word, float spaceWidth,boolean isFirst) {
		paint.setTextSize(100);
		String measured;
		if(isFirst) {
			measured=word.substring(0, word.length()/2);
		} else {
			measured=word; 
		}
		paint.getTextBounds(measured, 0,measured.length(), textBounds);
		float fac=spaceWidth/textBounds.width() ;
		paint.setTextSize(paint.getTextSize()*fac*0.4f);
	}
	
	@Override
	public boolean isReady() {
		return ready;
	}

	/**
	 * The screen centre and scale commands set offsets and margins; the two resize commands toggle
	 * fake 3D. Other lens commands show the lens-correction notice and restart its timer, unless
	 * the start time still lies in the future.
	 */
	@Override
	public void processCmd(int cmd, int value) {
		
		switch(cmd) {
		case Consts.CMD_SCREEN_CENTER_X:
			xOffset=Utils.convertCmdToPercentage(cmd, value);
			break;
		case Consts.CMD_SCREEN_CENTER_Y:
			yOffset=Utils.convertCmdToPercentage(cmd, value);
			break;
		case Consts.CMD_SCALE_X:
			xPercentage=Utils.convertCmdToPercentage(cmd, value);
			break;
		case Consts.CMD_SCALE_Y:
			yPercentage=Utils.convertCmdToPercentage(cmd, value);
			break;
		case Consts.CMD_IMAGE_RESIZE_FAKE3D:
			fake3d=true;			
			// The reset runs under lock so it cannot overlap a frame swap or a draw;
			// imageProcessor must already exist, so begin() has to come first.
			synchronized (lock) { imageProcessor.sizeReset(); }
			break;
		case Consts.CMD_IMAGE_RESIZE_REAL3D:
			fake3d=false;
			synchronized (lock) { imageProcessor.sizeReset(); }
			break;
		default:
			// Only commands inside this range can start the notice, and only once its start time
			// has passed.
			if(cmd>=Consts.CMD_SCREEN_CENTER_X && cmd<=Consts.CMD_WARP_W) {
				
				if(messageStartTime<System.currentTimeMillis()) {
					messageStartTime=System.currentTimeMillis();
					message="Lens correction_is disabled";
					textCalc(message, fullScreenRect.width()/2, true);
				}
				
				
			}
		}
		
		
		// The eye rectangles are rebuilt after every command, including ones that change nothing.
		setVertsSimple();
	}
	
	class SurfaceHolderCallback implements SurfaceHolder.Callback {

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			
			// The bundled waiting image is shown until the first streamed frame replaces it.
			currentBitmap = BitmapFactory.decodeResource(getContext()
					.getResources(), R.drawable.waitimage);
			// SurfaceView skips onDraw by default, so this call is needed for any frame to be
			// drawn.
			setWillNotDraw(false);
			setWillNotCacheDrawing(true);
			setDrawingCacheEnabled(false);
			setSaveEnabled(false);
			
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			// After recycling, currentBitmap is set to null so that a later onDraw returns early.
			holder.removeCallback(this);
			if (currentBitmap != null) {
				currentBitmap.recycle();
			}
			currentBitmap = null;
		}

	}

}
