/*
 * Text item that fits its string into a fixed rect by shrinking the font from maxTextSize until
 * the laid-out block fits, and then draws it centered. Each setText or setColor asks the
 * MainDisplay to redraw.
 */
package com.landato.trinus.display;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

public class DisplayText extends DisplayObject {
	TextPaint textPaint = new TextPaint();
	String text;
	StaticLayout staticLayout;
	int maxTextSize = 120;
    /**
     * x and y give the center; with integer halves an odd width 101 yields a 100 px rect.
     */
    public DisplayText(MainDisplay mainDisplay, Type type, String text, int x, int y, int width, int height, int maxTextSize) {
        super(mainDisplay, type);
        this.width = width;
        this.height = height;
        this.maxTextSize = maxTextSize;
        rect = new Rect(x - width/2, y - height/2, x + width/2, y + height/2);
        setColor(MainDisplay.defaultColor);
        setText(text);
	}
    public DisplayText(MainDisplay mainDisplay, Type type, String text, int x, int y, int width, int height) {
    	this(mainDisplay, type, text, x, y, width, height, 120);
	}
    public void setText(String text) {
		// Resetting to the cap before fitting lets text grow again after a longer string forced it
		// smaller.
		textPaint.setTextSize(maxTextSize);
		this.text = text;
		findMaxTextSize(text, rect, textPaint);
		// Rebuilt because findMaxTextSize may have lowered the size since its last layout.
		staticLayout = new StaticLayout(text, textPaint, rect.width(), Layout.Alignment.ALIGN_CENTER, 1.0f, 0, false);
        mainDisplay.invalidate();
    }
    public String getText() {
        return text;
    }
    public void setColor(int color) {
    	textPaint.setColor(color);
        mainDisplay.invalidate();
    }
    public int getColor() {
    	return textPaint.getColor();
    }
	public void draw(Canvas canvas) {
		canvas.save();
		// StaticLayout draws from the origin, so the canvas is moved to the rect's top-left first.
		canvas.translate(rect.left, rect.top);
		staticLayout.draw(canvas);
		canvas.restore();
        if(highlight) canvas.drawRect(rect, outlinePaint);
	}
	@Override
	public Object getValue() {
		return null;
	}
	@Override
	public void setValue(Object value) {
	}

    /**
     * Lowers the size 1 px per call until the layout fits; e.g. with a cap of 120, text that first
     * fits at 96 takes 25 layouts.
     */
    private void findMaxTextSize(String text, Rect rect, Paint paint) {
		staticLayout = new StaticLayout(text, textPaint, rect.width(), Layout.Alignment.ALIGN_CENTER, 1.0f, 0, false);
    	if(staticLayout.getWidth() > rect.width()
    			|| staticLayout.getHeight() > rect.height()) {
    		paint.setTextSize(paint.getTextSize() - 1.0f);
    		findMaxTextSize(text, rect, paint);
    	}
    }
}
