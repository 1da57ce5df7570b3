/*
 * Bitmap item with an on/off value: when enabled it is tinted red and, if an alternate drawable is
 * set, draws that one instead. It can follow another item, and on each draw it moves itself to
 * just left of the target.
 */
package com.landato.trinus.display;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;

public class DisplayImage extends DisplayObject {
	BitmapDrawable drawable, secondDrawable;
	boolean enabled = false;
	boolean visible = true;
    /**
     * x and y give the center, so the rect extends width/2 and height/2 to each side.
     */
    public DisplayImage(MainDisplay mainDisplay, Type type, BitmapDrawable image, int x, int y, int width, int height, int color) {
        super(mainDisplay, type);
        this.width = width;
        this.height = height;
        this.drawable = image;
        rect = new Rect(x - width/2, y - height/2, x + width/2, y + height/2);
        setColor(Color.WHITE);
	}
    public void activeDrawable(BitmapDrawable drawable) {
    	this.secondDrawable = drawable;
    }
    public void setDrawable(BitmapDrawable drawable) {
        this.drawable = drawable;
        mainDisplay.invalidate();
    }
    public void setColor(int color) {
        // The MULTIPLY tint keeps the bitmap's colors under white, and only its red channel under
        // red.
        drawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        mainDisplay.invalidate();
    }
    public void setVisible(boolean visible) {
    	this.visible = visible;
    }
	public void draw(Canvas canvas) {
		if(visible) {
			// E.g. a target at left 500, top 200 and height 80, with this width 60, puts the image
			// at left 440, top 180.
			if(target != null) setPos(
					target.rect.left - width,
					target.rect.top - target.height/4);
	        // The alternate drawable shows only when enabled and set; otherwise the main one is
	        // drawn.
	        if(enabled && secondDrawable != null) {
	        	secondDrawable.setBounds(rect);
	        	secondDrawable.draw(canvas);
	        }
	        else {
	        	drawable.setBounds(rect);
	        	drawable.draw(canvas);
	        }
	        if(highlight) canvas.drawRect(rect, outlinePaint);
		}
	}
	public Object getValue() {
		return enabled;
	}
	public void setValue(Object value) {
		this.enabled = (boolean) value;
		if(enabled) setColor(Color.RED);
		else
			setColor(Color.WHITE);
		mainDisplay.invalidate();
	}
	@Override
	public Type getType() {
		return type;
	}
}
