/*
 * Base for on-screen items: each holds a rect in screen pixels, a Type tag and the MainDisplay it
 * asks to redraw. Subclasses supply drawing and value access. This class adds stereo drawing,
 * offsets from a fixed origin, following and hit testing.
 */
package com.landato.trinus.display;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

public abstract class DisplayObject {
	public enum Type {INERT, SWITCH_BUTTON, SETTINGS_BUTTON, LENS_CORRECTION,
		FRAME_SKIP, MAIN_BUTTON, CHECK_INTERNET, BUFFERING, SEE_THROUGH_GESTURE,
		HIGH_QUALITY, USB_ADB, VR_MODE, MAIN_PORT, NUM_KEY, MAIN_PORT_CANCEL,
		MAIN_PORT_OK, EXIT_BUTTON, SENSOR_FILTER, SENSOR_TYPE, EXTRA_BUTTON, 
		WIFI_AUTO, FLIP_VIEW, USB_BUTTON, FAKE_ROLL};
	Rect rect;
	int width, height;
	int origLeft=-1, origTop=-1;
	DisplayObject target;
	/**
	 * Shared by all items; each constructor sets it again to a 3 px stroke.
	 */
	static Paint outlinePaint = new Paint();
	boolean highlight;
	MainDisplay mainDisplay;
	Type type;

    public DisplayObject(MainDisplay mainDisplay, Type type) {
        this.mainDisplay = mainDisplay;
        this.type = type;
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeWidth(3);
	}
	/**
	 * Draws once, shifted right by eyeDistance; save and restore keep the shift out of later
	 * drawing.
	 */
	public void drawStereo(Canvas canvas, int eyeDistance) {
		canvas.save();
		canvas.translate(eyeDistance, 0);
		draw(canvas);
		canvas.restore();
	}
	public abstract void draw(Canvas canvas);
	public abstract Object getValue();
	public void setHighlight(boolean highlight) {
		this.highlight = highlight;
	}
	public void setOffset(int offsetX, int offsetY) {
		// -1 marks no origin yet. E.g. with a first left of 100, offsets 10 and then 20 give 110
		// and 120, not 130.
		if(origLeft == -1) {	// we always offset off the first position
			origLeft = rect.left;
			origTop = rect.top;
		}
		rect.left = origLeft + offsetX;
		rect.top = origTop + offsetY;
		// Right and bottom are rebuilt from width and height, so the size is kept.
		rect.right = rect.left + width;
		rect.bottom = rect.top + height;
	}
	public abstract void setValue(Object value);
	public Point getPos() {
		return new Point(rect.left, rect.top);
	}
	/**
	 * DisplayImage reads target in draw to place itself.
	 */
	public void follow(DisplayObject target) {
		this.target = target;
	}
	public Type getType() {
		return type;
	}
	/**
	 * origLeft is left unchanged, so later setOffset calls still measure from the first position.
	 */
	public void setPos(int left, int top) {
		rect.right = left + width;
		rect.bottom = top + height;
		rect.left = left;
		rect.top = top;
	}
	public Rect getBounds() {
		return rect;
	}
	/**
	 * Rect.contains counts the left and top edges as inside and the right and bottom edges as
	 * outside.
	 */
	public boolean clicked(int x, int y) {
		return rect.contains(x, y);
	}
}
