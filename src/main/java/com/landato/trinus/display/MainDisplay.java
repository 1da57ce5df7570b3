/*
 * Draws the app's menu screens (main menu, settings and a numeric port pad) as a list of
 * DisplayObject items, and turns touches or head movement into clicks. Each menu method clears and
 * refills drawableObjects under the view's lock. onDraw then paints the list once, or twice side
 * by side in VR mode. A tap that barely moves is hit-tested against the topmost non-inert item and
 * handled by clickedObject, which edits ConfigParams, switches menus or passes the item to the
 * activity. In VR mode a SensorReceiver thread turns sensor angles into offsets and fires a click
 * after a gaze dwell. show() must run first, because touch handling and the sensor loop both
 * require active to be true.
 */
package com.landato.trinus.display;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.landato.trinus.Analytics;
import com.landato.trinus.ConfigParams;
import com.landato.trinus.Consts;
import com.landato.trinus.R;
import com.landato.trinus.Versioning;
import com.landato.trinus.activity.MainActivity;
import com.landato.trinus.sensor.SensorProcessor;

import java.util.ArrayList;

public class MainDisplay extends View {
	/**
	 * Multiplying radians by this gives degrees; onDraw uses it on the atan result that aims the
	 * arrow.
	 */
	static final float TO_DEG = (float) (180 / Math.PI);
	
    /**
     * The port text's colour doubles as state: offColor means the pad still shows the stored port,
     * so the first digit replaces it instead of being appended.
     */
    public static int offColor = Color.GRAY;
    public static int onColor = Color.argb(0xFF, 104, 57, 255);
    public static int listColor = Color.argb(0xFF, 104, 57, 255);
    public static int defaultColor = Color.BLACK;

	private DisplayObject backgroundImage;
	private DisplayObject messageLabel;
	/**
	 * mainSplash is built only in mainMenu, and only when both mainSplashDrawable and the extra
	 * button exist.
	 */
	private DisplayImage mainSplash;
	private BitmapDrawable mainSplashDrawable;
	private DisplayObject versionLabel;
	private DisplayObject switchImage;
	private DisplayObject settingsImage;
	private DisplayObject socialImage;
	private DisplayImage usbIcon;

	/**
	 * Set to the activity in the constructor. It receives every click while waitingToStream, and
	 * otherwise any item type clickedObject does not handle itself.
	 */
	private DisplayEventListener eventListener;
	
	private boolean mainMenuActive = false;
	private boolean forcedVrMode= false;
	private boolean vrMode = false;
	/**
	 * touch ignores events and the sensor thread stops while this is false.
	 */
	private boolean active = false;

	/**
	 * Bounding box of the centres of all non-INERT items in the current menu. It bounds drag
	 * offsets and decides when onDraw shows the arrow.
	 */
	private Rect visibleClickableRect = new Rect();
	
	private ConfigParams configParams;

	String version = "Version ???";
	String message = "...";
	private String extraMsg = null;
	
	ArrayList<DisplayObject> drawableObjects = new ArrayList<DisplayObject>();
	
	/**
	 * In VR mode this is one eye's width, half of originalWidth. Every layout and hit test uses
	 * this value.
	 */
	private int width;
	private int originalWidth;
	private int height;
	
	private SensorProcessor sensorProcessor;
	private MainActivity activity;
	DisplayText mainPortText;
	/**
	 * True between readyToStream(true) and readyToStream(false). While set, clickedObject hands
	 * every click to eventListener.
	 */
	private boolean waitingToStream;
	/**
	 * Zero means no gaze dwell is running. Otherwise it holds the time the current item was first
	 * looked at, and selectedItemCircleAngle grows from 0 to 360.
	 */
	long selectedItemTime = 0;
	int selectedItemCircleAngle = 0;
	RectF selectedItemCircle;
	Paint selectedItemPaint = new Paint();
	DisplayObject currentObject = null;
	/**
	 * Shift applied to all non-INERT items. Touch drags or the sensor thread set it, and each menu
	 * rebuild resets it to 0.
	 */
	int offsetX;
	int offsetY;
	private DisplayObject lensCorrectionDisplayObject;
	private DisplayObject speedOverQualityDisplayObject;
	/**
	 * Snapshot of configParams.lens taken when the settings menu opens. HIGH_QUALITY uses it to
	 * turn lens correction back on after moving away from quality 0.
	 */
	private boolean lensCurrentlyEnabled;
	BitmapDrawable arrow;

	// for manually dragging view
	int startX,startY;
	/**
	 * The gap between the finger and the current offset at ACTION_DOWN, so a drag moves the
	 * content from where it was grabbed instead of jumping.
	 */
	float dx,dy;
	  
	private SensorReceiver sensorReceiver;

	/**
	 * w and h are the full view size. The context serves as both activity and listener. No menu is
	 * built here; that waits for show().
	 */
	public MainDisplay(MainActivity context,SensorProcessor sensorProcessor,ConfigParams configParams, boolean forceVRMode, int w, int h) {
		super(context);
		width = w;
		originalWidth = width;
		height = h;
		activity = context;
		eventListener = context;
		this.sensorProcessor = sensorProcessor;
		this.configParams = configParams;
		this.forcedVrMode = forceVRMode;
		arrow = (BitmapDrawable)context.getResources().getDrawable(R.drawable.arrow);
	}

	/**
	 * active is set before mainMenu because mainMenu may start the sensor thread, and that
	 * thread's loop exits at once if active is false.
	 */
	public void show() {
		active = true;
        mainMenu();
	}
	
	/**
	 * Clearing the field and active makes a running SensorReceiver leave its loop on its next
	 * pass.
	 */
	public void hide() {
		sensorReceiver = null;
		active = false;
	}

	/**
	 * Sets the rect to opposite extremes so the first clickable centre passed to addDisplayObject
	 * replaces all four sides. If nothing clickable is added, the rect stays inverted and
	 * adjustVisibleRect collapses it to the centre.
	 */
	private void initVars(boolean mainMenu) {
		mainMenuActive = mainMenu;
		offsetX = 0;
		offsetY = 0;
		visibleClickableRect.left = 9999999;
		visibleClickableRect.right = -9999999;
		visibleClickableRect.top = 9999999;
		visibleClickableRect.bottom = -9999999;

		synchronized (drawableObjects) {
			drawableObjects.clear();
		}
		
	}
	
	/**
	 * Outside VR, if the clickable centres span no more than the view, the rect collapses to a
	 * point at the view centre, so touch pins drag offsets to 0. For example, width 1000 with
	 * centres from 200 to 900 spans 700, so left and right both become 500. VR mode keeps the real
	 * span for the arrow test.
	 */
	private void adjustVisibleRect() {
		if (!vrMode) {
			if (visibleClickableRect.width()<=width) {
				visibleClickableRect.left = width/2;
				visibleClickableRect.right = width/2;
			}
			if (visibleClickableRect.height()<=height) {
				visibleClickableRect.top = height/2;
				visibleClickableRect.bottom = height/2;
			}
		}
	}
	
	public void setVRMode(boolean vrMode) {
		this.vrMode = vrMode;
		
		// Starts from originalWidth each time, so repeated calls never halve twice. For example,
		// 1920 becomes 960 in VR mode and stays 1920 otherwise.
		width = originalWidth;
		if (vrMode) width = width/2;

		// The dwell circle's radius is width/20, centred in one eye. At width 960 that gives
		// radius 48 and stroke width 16.
		int s = width/20;
		selectedItemCircle = new RectF(width/2-s, height/2-s, width/2+s, height/2+s);
		selectedItemPaint.setColor(Color.argb(0x80,0xff,0xa5,0x00));
		selectedItemPaint.setStyle(Paint.Style.STROKE);
		selectedItemPaint.setStrokeWidth(s/3);
		
		// The arrow is a square of side 0.15 × height, centred in one eye.
		arrow.setBounds((int)(width/2 - height*0.075),(int)(height/2 - height*0.075),(int)(width/2 + height*0.075),(int)(height/2 + height*0.075));
		
		if (vrMode) {
			// Only one receiver thread runs at a time. The thread ends by itself once vrMode or
			// active is false or another thread took this field, and then clears the field if it
			// still holds it.
			if (sensorReceiver == null) {
				sensorReceiver = new SensorReceiver();
				sensorReceiver.start();
			}
		} else {
			sensorReceiver = null;
		}
	}

    /**
     * Rebuilds the main menu from scratch. Orientation and VR mode are applied first, because VR
     * mode changes width, and every position below is derived from width.
     */
    private void mainMenu() {
    	synchronized (MainDisplay.this) {
	    	initVars(true);
		 	Analytics.getInstance().screenFlow(Analytics.SCREEN.TRINUS_MAIN);

	        if (configParams.flipView) 
	        	activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
	        else
	        	activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	        
 			setVRMode(configParams.vrMode || forcedVrMode);

	    	backgroundImage = new DisplayImage(this, DisplayObject.Type.INERT,(BitmapDrawable)activity.getResources().getDrawable(Versioning.getBackgroundResource(activity, configParams)),width/2,height/2,width,height,defaultColor);
	        
	        // Button sizes scale with width. At width 960, s is 192 and s2 is 112.
	        int s = (int) (width/5.f);
	        int s2 = (int) (s/1.7f);
	        DisplayImage iImg = new DisplayImage(this, DisplayObject.Type.SWITCH_BUTTON,(BitmapDrawable)activity.getResources().getDrawable(R.drawable.switch_off),(int)(width*0.2),(int)(height*0.5),s,s,defaultColor);
	        iImg.activeDrawable((BitmapDrawable)activity.getResources().getDrawable(R.drawable.switch_on));
	        switchImage = iImg;

	        settingsImage = new DisplayImage(this, DisplayObject.Type.SETTINGS_BUTTON,(BitmapDrawable)activity.getResources().getDrawable(R.drawable.settings),(int)(width*0.9),(int)(height*0.8),s2,s2,defaultColor);

	        DisplayObject eImg = new DisplayImage(this, DisplayObject.Type.EXIT_BUTTON,(BitmapDrawable)activity.getResources().getDrawable(R.drawable.exit),(int)(width*0.9),(int)(height*0.2),s2,s2,defaultColor);

	        // The USB icon is created once and reused, so the visibility and drawable set by
	        // setUSBIcon survive rebuilding the menu. Its size and position follow the current
	        // width.
	        if (usbIcon == null) {
	        	usbIcon = new DisplayImage(this, DisplayObject.Type.USB_BUTTON,(BitmapDrawable)activity.getResources().getDrawable(R.drawable.usbinactive),(int)(width*0.5),(int)(height*0.85),s2,s2,defaultColor);
	        }
	        usbIcon.width = usbIcon.height = s2;
	        usbIcon.origLeft = -1;
	        usbIcon.setPos((int)(width*0.5) - s2/2, (int)(height*0.85) - s2/2);
	        
	        // A result of -1 means no extra button for this configuration.
	        int drawable = Versioning.getExtraButton(configParams);
	        if (drawable != -1) {
	        	socialImage = new DisplayImage(this, DisplayObject.Type.EXTRA_BUTTON,(BitmapDrawable)activity.getResources().getDrawable(drawable),(int)(width*0.9),(int)(height*0.5),s2,s2,defaultColor);
	        }

	        messageLabel = new DisplayText(this, DisplayObject.Type.INERT,message,width/2,(int)(height*0.1),(int)(width*0.8),(int)(height*0.1));

	        // The order of adds is the draw order. The background goes first so it lies
	        // underneath, and since checkObject scans from the end, later items win taps where
	        // items overlap.
	        addDisplayObject(backgroundImage);
	        if (socialImage != null && mainSplashDrawable != null) {
		        mainSplash = new DisplayImage(this, DisplayObject.Type.INERT, mainSplashDrawable, (int)(width*0.7), (int)(height*0.5), s2,s2,defaultColor);
		        mainSplash.follow(socialImage);
		        addDisplayObject(mainSplash);
	        }
	        
	        // extraMsg is read only here, so a message set by setExtraMsg appears on the next main
	        // menu build.
	        if (extraMsg != null) {
	        	DisplayText extraMsgDisplay = new DisplayText(this, DisplayObject.Type.INERT, extraMsg, (int)(width*0.9), (int)(height*0.95), (int)(width*0.1),(int)(height*0.05));
		        addDisplayObject(extraMsgDisplay);
	        }

	        addDisplayObject(usbIcon);
	        addDisplayObject(messageLabel);
	        addDisplayObject(switchImage);
	        addDisplayObject(settingsImage);
	        addDisplayObject(eImg);
	        
	        if (socialImage != null) addDisplayObject(socialImage);
	        
	        // Runs after all adds, because the rect depends on every clickable centre.
	        adjustVisibleRect();
	        
    	}
    }

    /**
     * Port entry pad. The current port is shown in offColor at the top, followed by a 3×3 grid of
     * digits 0–8 and a bottom row with cancel, 9 and OK.
     */
    private void numPadMenu() {
    	synchronized (MainDisplay.this) {
	    	initVars(false);

	        backgroundImage = new DisplayImage(this, DisplayObject.Type.INERT,(BitmapDrawable)activity.getResources().getDrawable(Versioning.getBackgroundResource(activity, configParams)),width/2,height/2,width,height,defaultColor);
	        addDisplayObject(backgroundImage);

	        int pwidth = width/2;
	        int pheight = (int)(height * 0.12);
	        int y = (int) (height*0.1);
	        mainPortText = new DisplayText(this, DisplayObject.Type.INERT, ""+configParams.videoPort,(int)(width*0.5),y,pwidth,pheight,80);
            mainPortText.setColor(offColor);
	        addDisplayObject(mainPortText);
	        
	        // The grid starts one text height plus one more pheight below the port text's bounds.
	        y += mainPortText.getBounds().height() + pheight;
	        int m = width / 10;
	        for (int i=0;i<3;i++)
	        	for (int h=0;h<3;h++) {
	        		// Digits fill rows left to right: n = i*3+h. For example, i=1, h=2 gives 5,
	        		// placed at x = 0.75 × width and y + m. Rows are width/10 apart.
	        		int n = i*3+h;
	        		DisplayObject o = new DisplayText(this, DisplayObject.Type.NUM_KEY, ""+n, (int)(width*(0.25*(h+1))), y+m*i, m, m, 60);
	        		addDisplayObject(o);
	        	}
    		DisplayObject o = new DisplayText(this, DisplayObject.Type.MAIN_PORT_CANCEL, activity.getResources().getString(android.R.string.cancel), (int)(width*0.25), y+m*3, m, m, 60);
    		addDisplayObject(o);
    		o = new DisplayText(this, DisplayObject.Type.NUM_KEY, "9", (int)(width*0.5), y+m*3, m, m, 60);
    		addDisplayObject(o);
    		o = new DisplayText(this, DisplayObject.Type.MAIN_PORT_OK, activity.getResources().getString(android.R.string.ok), (int)(width*0.75), y+m*3, m, m, 60);
    		addDisplayObject(o);
    		
    		adjustVisibleRect();
    	}    	
    }
    
    
    /**
     * Settings layout. The first five items stack upward from the view centre by subtracting a
     * growing y. Then y restarts at 0 and the rest stack downward. The lens and quality items are
     * kept in fields so clickedObject can update each from the other.
     */
    private void settingsMenu() {
    	synchronized (MainDisplay.this) {
	    	initVars(false);
		 	Analytics.getInstance().screenFlow(Analytics.SCREEN.TRINUS_CONFIG);
		 	
		 	lensCurrentlyEnabled = configParams.lens;

	        backgroundImage = new DisplayImage(this, DisplayObject.Type.INERT,(BitmapDrawable)activity.getResources().getDrawable(Versioning.getBackgroundResource(activity, configParams)),width/2,height/2,width,height,defaultColor);
	        addDisplayObject(backgroundImage);

	        int pwidth = width/2;
	        int pheight = (int)(height * 0.1);
	        int y = (int) (height*0.1);
	    	DisplayObject o = new DisplayCheckbox(this,DisplayObject.Type.VR_MODE, activity.getResources().getString(R.string.vrMode),configParams.vrMode,width/2,height/2-y,pwidth,pheight,60);
	        addDisplayObject(o);
	        y += o.getBounds().height() + pheight/2;
	    	o = new DisplayCheckbox(this,DisplayObject.Type.FLIP_VIEW, activity.getResources().getString(R.string.flipView),configParams.flipView,width/2,height/2-y,pwidth,pheight,60);
	        addDisplayObject(o);
	        y += o.getBounds().height() + pheight/2;
			// The selector's start index is configParams.sensorType, with options labelled A, B
			// and C.
			DisplayMultiText mo = new DisplayMultiText(this, DisplayObject.Type.SENSOR_TYPE, DisplayMultiText.generateTexts(activity.getResources().getString(R.string.labelSensorType), new String []{"A","B","C"}), configParams.sensorType, width/2,height/2-y,pwidth,pheight,60);
	        addDisplayObject(mo);
	        y += mo.getBounds().height() + pheight/2;
	    	o = new DisplayCheckbox(this,DisplayObject.Type.SENSOR_FILTER, activity.getResources().getString(R.string.sensorFilter),configParams.sensorFilter,width/2,height/2-y,pwidth,pheight,60);
	        addDisplayObject(o);

	        y += o.getBounds().height() + pheight/2;
	    	o = new DisplayTextbox(this,DisplayObject.Type.MAIN_PORT,activity.getResources().getString(R.string.labelVideoPort), ""+configParams.videoPort, width/2,height/2-y,pwidth,pheight,60);
	        addDisplayObject(o);

	        // The port textbox is the last item above the centre. From here, offsets are added
	        // below the centre.
	        y = 0;
	        y += o.getBounds().height() + pheight/2;
	    	o = new DisplayCheckbox(this,DisplayObject.Type.CHECK_INTERNET,activity.getResources().getString(R.string.noInternetCheck), configParams.checkInternet,width/2,height/2+y,pwidth,pheight,60);
	        addDisplayObject(o);

	        y += o.getBounds().height() + pheight/2;
	    	mo = new DisplayMultiText(this, DisplayObject.Type.FAKE_ROLL, DisplayMultiText.generateTexts(activity.getResources().getString(R.string.labelFakeRoll), new String []{"Off","Regular","Inverted"}), configParams.fakeRoll, width/2,height/2+y,pwidth,pheight,60);
	        addDisplayObject(mo);
			
	        y += mo.getBounds().height() + pheight/2;
	    	o = new DisplayCheckbox(this,DisplayObject.Type.LENS_CORRECTION,activity.getResources().getString(R.string.lensOn), configParams.lens,width/2,height/2+y,pwidth,pheight,60);
	        lensCorrectionDisplayObject = o;
	        addDisplayObject(o);

	        y += o.getBounds().height() + pheight/2;
	        mo = new DisplayMultiText(this, DisplayObject.Type.HIGH_QUALITY, DisplayMultiText.generateTexts(activity.getResources().getString(R.string.betterQuality), new String []{"Speed","Balanced","Quality"}), configParams.speedOverQuality, width/2,height/2+y,pwidth,pheight,60);
	        speedOverQualityDisplayObject = mo;
	        addDisplayObject(mo);
	        
	        y += mo.getBounds().height() + pheight/2;
	    	o = new DisplayCheckbox(this,DisplayObject.Type.WIFI_AUTO,activity.getResources().getString(R.string.wifiAuto), configParams.wifiAutoConnect,width/2,height/2+y,pwidth,pheight,60);
	        addDisplayObject(o);

	        y += o.getBounds().height() + pheight/2;
	        o = new DisplayCheckbox(this,DisplayObject.Type.MAIN_BUTTON,activity.getResources().getString(R.string.back), false, width/2,height/2+y,pwidth,pheight,60);
	        addDisplayObject(o);
	        
	        versionLabel = new DisplayText(this, DisplayObject.Type.INERT,version,(int)(width*0.8),(int)(height*0.95),(int)(width*0.3),(int)(height*0.1));
	        addDisplayObject(versionLabel);
	        
	        adjustVisibleRect();
    	}    	
    }
    
    /**
     * Ignored unless the main menu is showing. Because usbIcon is reused across rebuilds, the
     * visibility and drawable set here persist.
     */
    public void setUSBIcon(boolean available, boolean tethered) {
    	if (usbIcon!=null && mainMenuActive) {
    		usbIcon.setVisible(available);
    		if (tethered)
        		usbIcon.setDrawable((BitmapDrawable)activity.getResources().getDrawable(R.drawable.usbactive));
    		else
        		usbIcon.setDrawable((BitmapDrawable)activity.getResources().getDrawable(R.drawable.usbinactive));
    			
    	}
    }
    
    public void setExtraMsg(String msg) {
    	extraMsg = msg;
    	invalidate();
    }
    
    /**
     * Only non-INERT items widen visibleClickableRect, and only by their centre points, so inert
     * backgrounds and labels never affect drag limits.
     */
    private void addDisplayObject(DisplayObject o) {
    	synchronized (drawableObjects) {
			drawableObjects.add(o);
    	}
    	if (o.getType()!=DisplayObject.Type.INERT) {
    		Rect rect = o.getBounds();
			if (rect.centerX() < visibleClickableRect.left) visibleClickableRect.left = rect.centerX();
			if (rect.centerX() > visibleClickableRect.right) visibleClickableRect.right = rect.centerX();
			if (rect.centerY() < visibleClickableRect.top) visibleClickableRect.top = rect.centerY();
			if (rect.centerY() > visibleClickableRect.bottom) visibleClickableRect.bottom = rect.centerY();
    	}
    }
    
	@Override
	protected void onDraw(Canvas canvas) {
		synchronized(MainDisplay.this) {
			if (vrMode) {
				int alpha = 128;
				// The arrow is hidden while the shifted span of clickable centres still overlaps
				// this eye's view. For example, offsetX > -right means the rightmost centre is
				// still right of x = 0. Otherwise the arrow is drawn half transparent to point
				// back.
				if (offsetX > -visibleClickableRect.right && offsetX < width-visibleClickableRect.left && offsetY > -visibleClickableRect.bottom && offsetY < height-visibleClickableRect.top) 
					alpha = 0;
				
				arrow.setAlpha(alpha);
				// The 0.00001 makes the ternary a double, so offsetY/offsetX is floating division
				// rather than integer division. Worked cases: offsetX = 100 with offsetY = 0 gives
				// slope 0 and a 90° rotation. offsetX = 0 with offsetY < 0 gives 0°, and with
				// offsetY ≥ 0 gives 180°.
				float slope = (float)Math.atan(offsetY/(offsetX == 0 ? 0.00001 : offsetX))*TO_DEG;
				if (offsetX == 0) {
					if (offsetY<0) slope = 0.0f;
					else slope = 180.0f;
				}
				
				synchronized (drawableObjects) {
					for (DisplayObject o : drawableObjects) {
						o.draw(canvas);
					}
				}
				if (selectedItemTime>0) {
					canvas.drawArc(selectedItemCircle, 0, selectedItemCircleAngle, false, selectedItemPaint);
				}
				if (alpha>10) {
					canvas.save();
					canvas.rotate(Math.signum(offsetX)*90.0f+slope, width/2, height/2);
					arrow.draw(canvas);
					canvas.restore();
				}
				
				// The second eye: the same list is drawn clipped to the right half and shifted by
				// one eye width. The rotation here sits inside the same save, so the single
				// restore undoes clip, translate and rotate.
				canvas.save();
				canvas.clipRect(width, 0, width*2, height);
				canvas.translate(width, 0);

				synchronized(drawableObjects) {
					for (DisplayObject o : drawableObjects) {
						o.draw(canvas);
					}
				}
				if (selectedItemTime>0) {
					canvas.drawArc(selectedItemCircle, 0, selectedItemCircleAngle, false, selectedItemPaint);
				}
				if (alpha>10) {
					canvas.rotate(Math.signum(offsetX)*90.0f+slope, width/2, height/2);
					arrow.draw(canvas);
				}
				canvas.restore();
			} else {
		    	for (DisplayObject o : drawableObjects) {
		    		o.draw(canvas);
		    	}
			}
		}
	}

	/**
	 * Returns the tapped item, or null. Drags shift the items. A tap, meaning the finger moved
	 * under 1/25 of width and height (38 px at width 960), is hit-tested and dispatched.
	 */
	public DisplayObject touch(MotionEvent evt) {
		if (!active) return null;

		int x = (int)evt.getX(); 
		int y = (int)evt.getY();

		DisplayObject obj = null;

		synchronized (MainDisplay.this) {
		
			switch (evt.getAction()) {
			case MotionEvent.ACTION_DOWN:
				dx = x - offsetX;
				dy = y - offsetY;
				startX = x;
				startY = y;
				break;
				
			case MotionEvent.ACTION_MOVE:
				// In VR mode the offset is only stored here; the sensor thread overwrites it and
				// applies it to the items.
				offsetX = (int)(x - dx);
				offsetY = (int)(y - dy);
				if (!vrMode) {
					
					// These limits keep at least part of the clickable centre span inside the
					// view. For example, offsetX ≤ width − left keeps the leftmost centre from
					// passing the right edge.
					if (offsetX > width-visibleClickableRect.left) offsetX = width-visibleClickableRect.left;
					if (offsetX < -visibleClickableRect.right) offsetX = -visibleClickableRect.right;
					if (offsetY > height-visibleClickableRect.top) offsetY = height-visibleClickableRect.top;
					if (offsetY < -visibleClickableRect.bottom) offsetY = -visibleClickableRect.bottom;

					// prevent drifting if no movement is allowed
					if (visibleClickableRect.width()==0) offsetX=0;
					if (visibleClickableRect.height()==0) offsetY=0;

					synchronized (drawableObjects) {
						for (DisplayObject o : drawableObjects) {
							if (o.getType() != DisplayObject.Type.INERT) {
								o.setOffset(offsetX, offsetY);
							}
						} 
					}
					invalidate();
				}
				break;
				
			case MotionEvent.ACTION_UP:
				if (Math.abs(startX - x) < width/25 &&  Math.abs(startY - y) < height/25) {
					obj = checkObject(x, y);
					if (obj != null) {
						clickedObject(obj);
					} else { 
			    		// In VR mode, tapping empty space asks the sensor thread to take the
			    		// current yaw as its new zero.
			    		if (vrMode && sensorReceiver != null) {
		    				sensorReceiver.reset();
			    		}
					}
				}
				break;
			}
		}

		return obj;
	}

	/**
	 * Scans from the end of the list, so the item drawn last (on top) wins. INERT items are never
	 * returned.
	 */
	private DisplayObject checkObject(int x, int y) {
		
		DisplayObject ret = null;
		synchronized (drawableObjects) {
			for (int i=drawableObjects.size()-1;i>=0;i--) {
				DisplayObject obj = drawableObjects.get(i);
				if (obj.getType()!=DisplayObject.Type.INERT && obj.clicked(x,y)) {
					ret = obj;
					break;
				}
			}
		}

		return ret;
	}
	
	/**
	 * Returns false only when eventListener reports the event as not handled. While
	 * waitingToStream, every click goes to the listener. Otherwise known types update configParams
	 * or switch menus in place.
	 */
	private boolean clickedObject(DisplayObject obj) {
		
		boolean handled = false;
        
        if (obj!=null) {
	    	handled = true;
	        
	        if (waitingToStream) {
		        // delegate the click to the activity while waiting to stream
		        if (eventListener != null) {
		        	handled = eventListener.eventReceived(obj);
		        }
	        } else {
		        switch (obj.getType()) {
		        case EXTRA_BUTTON: {
		        		Intent i = Versioning.getExtraButtonIntent(activity.getApplicationContext(), configParams);
		        		if (i!=null) activity.startActivity(i);
		        	}
		        	break;
		        case SETTINGS_BUTTON: settingsMenu(); break;
		        case SENSOR_FILTER: configParams.sensorFilter = switchCheck(obj); break;
		        case LENS_CORRECTION: 
		        	configParams.lens = switchCheck(obj);
		        	// Turning lens correction on while quality is at 0 advances the quality
		        	// selector.
		        	if (configParams.lens && configParams.speedOverQuality == 0) {
		        		configParams.speedOverQuality = nextValue(speedOverQualityDisplayObject);
		        	}
		        	break;
		        case CHECK_INTERNET: configParams.checkInternet = switchCheck(obj); break;
		        case BUFFERING: configParams.buffering = switchCheck(obj); break;
		        case SEE_THROUGH_GESTURE: configParams.seeThroughGesture = switchCheck(obj); break;
		        case HIGH_QUALITY: 
		        	configParams.speedOverQuality = nextValue(obj);
		        	// Dropping quality to 0 turns lens correction off with a toast. Moving to a
		        	// non-zero value turns it back on if it was on when settings opened.
		        	if (configParams.speedOverQuality==0) {
		        		if (configParams.lens) {
		        			activity.message(R.string.lensOff, Toast.LENGTH_SHORT);
		        			configParams.lens = switchCheck(lensCorrectionDisplayObject);
		        		}
		        	} else if (lensCurrentlyEnabled && !configParams.lens)
		        		configParams.lens = switchCheck(lensCorrectionDisplayObject);
		        	break;
		        case USB_BUTTON: 
		        	try {
		                Intent intent = new Intent();
		                // Opens the system tethering screen by explicit class name. If the
		                // activity cannot be started, the exception is caught and logged instead
		                // of crashing.
		                intent.setClassName("com.android.settings","com.android.settings.TetherSettings");
		                activity.startActivity(intent);
		        } catch(Exception x) {
		                Log.w("trinus","Could not start tethering intent "+x);
		        } break;
		        case USB_ADB: configParams.usbViaAdb = switchCheck(obj); break;
		        case WIFI_AUTO: configParams.wifiAutoConnect = switchCheck(obj); break;
		        case FRAME_SKIP: configParams.frameSkip = switchCheck(obj); break;
		        case VR_MODE: 
		        	configParams.vrMode = switchCheck(obj);
		        	break;
		        case SENSOR_TYPE:
		        	configParams.sensorType = nextValue(obj);
		        	// The sensor processor is restarted so the new sensor type takes effect.
		        	sensorProcessor.restart();
			       	break;		        					        	
		        case FAKE_ROLL: configParams.fakeRoll = nextValue(obj); break;	
		        case FLIP_VIEW:
		        	configParams.flipView = switchCheck(obj);
			        if (configParams.flipView) 
			        	activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			        else
			        	activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			       	break;		        
		        case NUM_KEY:
		        	// The first digit after the pad opens replaces the shown port; later digits
		        	// append. For example, with 7777 in grey, pressing 5 shows "5" and then
		        	// pressing 0 shows "50".
		        	if (mainPortText.getColor()==offColor) {
		        		mainPortText.setText(((DisplayText)obj).getText());
		        		mainPortText.setColor(onColor);
		        	} else {
		        		mainPortText.setText(mainPortText.getText()+((DisplayText)obj).getText());
		        	}
		        	break;
		        case MAIN_PORT_CANCEL: settingsMenu(); break;
		        case MAIN_PORT_OK:
		        	try {
		        		// Text that does not parse leaves videoPort unchanged. For example,
		        		// "99999999999" overflows int and is ignored.
		        		configParams.videoPort = Integer.parseInt(mainPortText.getText());
		        	} catch (Exception e) {}
		        	settingsMenu();
		        	break;
		        case MAIN_PORT: numPadMenu(); break;
		        case MAIN_BUTTON: 
			        // The current configuration is reported before returning to the main menu.
			        Analytics.getInstance().configUsed(configParams.lens, configParams.frameSkip, configParams.speedOverQuality, configParams.sensorType);
		        	mainMenu(); break;
		        default: 
			        if (eventListener != null) {
			        	handled = eventListener.eventReceived(obj);
			        }
			        break;
		        }
	        }
        }
		return handled;
	}

	/**
	 * Flips the Boolean value held by the item and returns the new state. A null item returns
	 * false with nothing changed. The item's value must be a Boolean, or the cast throws.
	 */
	private static boolean switchCheck(DisplayObject obj) {
		boolean ret = false;
		if (obj != null) {
			ret = !((Boolean)obj.getValue()).booleanValue();
			obj.setValue(ret);
		}
		return ret;
	}

	/**
	 * Returns 0 for anything that is not a DisplayMultiText, including null, since instanceof is
	 * false for null.
	 */
	private static int nextValue(DisplayObject obj) {
		int ret = 0;
		if (obj instanceof DisplayMultiText) {
			DisplayMultiText mo = (DisplayMultiText) obj;
			ret = mo.nextValue();
		}
		return ret;
	}

	/**
	 * The stored value is used on the next settings build; a label that already exists is updated
	 * now.
	 */
	public void setVersion(String version) {
		this.version  = version;
		if (versionLabel != null) ((DisplayText)versionLabel).setText(version);
	}

	/**
	 * Takes effect on the next mainMenu build, and only if the extra button exists.
	 */
	public void setMainSplash(BitmapDrawable drawable) {
		mainSplashDrawable = drawable;
	}
	
	public void setMessage(String message) {
		this.message = message;
		if (messageLabel != null) ((DisplayText)messageLabel).setText(message);
		invalidate();
	}

	@Override
	public void invalidate () {
		// Posting to the UI thread lets the sensor thread and other callers request a redraw.
		// MainDisplay.super.invalidate calls View's version, not this override, so there is no
		// recursion.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				MainDisplay.super.invalidate();
			}
		});
	}

	/**
	 * While ready, the settings, extra and splash items are removed so they cannot be clicked. On
	 * release, they come back, and the contains checks stop them from being added twice.
	 */
	public void readyToStream(boolean ready) {
		// This flag sends every later click to the listener until it is cleared.
		waitingToStream = ready;
		if (switchImage!=null) {
			switchImage.setValue(ready);
			synchronized (drawableObjects) {
				if (ready) {
					// start button pressed
					setMessage(getResources().getString(R.string.startPressed));
					drawableObjects.remove(settingsImage);
	        		if (socialImage != null) drawableObjects.remove(socialImage);
			        drawableObjects.remove(mainSplash);
				} else {
					// start button released
					if (!drawableObjects.contains(settingsImage))
						drawableObjects.add(settingsImage);
	        		if (socialImage != null && !drawableObjects.contains(socialImage))
	        			drawableObjects.add(socialImage);
	        		if (mainSplash != null && !drawableObjects.contains(mainSplash))
	        			drawableObjects.add(mainSplash);
					
				}
			}
		}
	}

	class SensorReceiver extends Thread {
		/**
		 * Starts true so the first reading sets the yaw reference.
		 */
		boolean reset = true; 
		
		public void reset() {
			reset = true;
		}
		
		public void run() {
			float []data = new float[6];
			// Polls every 3 ms until the sensor processor has its first reading.
			while (!sensorProcessor.getSensorData(data)) {
	    		try {
	    			Thread.sleep(3);
	    		} catch (InterruptedException e) {}
			}
			float yaw0 = 0;
			// The loop ends when the view is hidden, VR mode is turned off or a newer receiver
			// replaced this one. Clearing the field afterwards lets setVRMode start a fresh thread.
			while (active && vrMode && sensorReceiver == this) {
				if (sensorProcessor.getSensorData(data)) {
					if (reset) {
						yaw0 = data[3];
						reset = false;
					}
					
					// Wraps the yaw difference into −180..180. For example, yaw0 = 350 and data[3]
					// = 10 gives −340, which becomes 20.
					float yaw = data[3]-yaw0;
					if (yaw > 180) {
						yaw = yaw - 360;
					}
					else if (yaw < -180) { 
						yaw = yaw + 360;
					}

	        		// A 180° yaw moves the content one full width, and 45 units of data[4] move it
	        		// one full height. The negation shifts the content opposite to the head. For
	        		// example, width 960 and yaw 45 give offsetX −240.
	        		offsetX = (int) (width * (-yaw / 180.0f));
	        		offsetY = (int) (height * (-data[4] / 45.0f));
	        		
					synchronized (drawableObjects) {
						for (DisplayObject o : drawableObjects) {
							if (o.getType() != DisplayObject.Type.INERT) {
								o.setOffset(offsetX, offsetY);
							}
						} 
					}
					activity.runOnUiThread(new Runnable() {
		        		@Override
						public void run() {
		        			invalidate();
		        		}
					});

		        	synchronized (this) {
		        		// The gaze point is the centre of one eye's view, since width is per-eye
		        		// in VR mode.
		        		final DisplayObject obj = checkObject(width/2, height/2);
	        			if (obj != null) {
	        				if (obj != currentObject) {
	        					if (currentObject != null) currentObject.setHighlight(false);
	        					currentObject = obj;
	        					selectedItemTime = System.currentTimeMillis();
	        					currentObject.setHighlight(true);
	        				}
	        				// The circle fills over VR_CLICK_DELAY (1500 ms), e.g. 750 ms gives 180
	        				// degrees. At 360 the click fires, and the state resets, so holding the
	        				// gaze starts a new dwell.
	        				selectedItemCircleAngle = (int)((System.currentTimeMillis()-selectedItemTime)*360/Consts.VR_CLICK_DELAY);
	        				if (selectedItemCircleAngle>=360) {
	        					final DisplayObject selected = currentObject;
	        					if (currentObject != null) currentObject.setHighlight(false);
	        					currentObject = null;
	        					selectedItemTime = 0;
	        					selectedItemCircleAngle = 0;
			        			// The click runs on the UI thread because it may rebuild menus,
			        			// change orientation or start activities.
			        			activity.runOnUiThread(new Runnable() {
			        				@Override
									public void run() {
			        					clickedObject(selected);
			        				}
			        			});
	        				}
	        			} else {
	        				// When nothing clickable is under the centre, the highlight and dwell
	        				// are cleared, so looking back restarts the circle at 0.
	        				if (currentObject != null) currentObject.setHighlight(false);
	        				currentObject = null;
	        				selectedItemTime = 0;
	        				selectedItemCircleAngle = 0;
	        			}
	        		}
					
				}
	    		try {
	    			Thread.sleep(3);
	    		} catch (InterruptedException e) {}
			}
			if (sensorReceiver == this) sensorReceiver = null;
		}
	}

	/**
	 * super runs any click listener and sends the accessibility event; the result always reports
	 * the click as handled.
	 */
	public boolean performClick() {
		super.performClick();
		return true;
	}
}
