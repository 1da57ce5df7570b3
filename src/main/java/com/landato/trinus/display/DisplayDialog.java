/*
 * Text item drawn over a filled, mostly opaque dark-green box, with white text and no value.
 */
package com.landato.trinus.display;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

public class DisplayDialog extends DisplayText {
	Paint rectPaint = new Paint();
	public DisplayDialog(MainDisplay mainDisplay, Type type, String text, int x, int y, int width, int height, int maxTextSize) {
		super(mainDisplay, type, text, x, y, width, height, maxTextSize);
        // Repeats the parent setup, then sets the color to white and rebuilds the text layout.
        this.width = width;
		this.height = height;
		this.maxTextSize = maxTextSize;
		rect = new Rect(x - width/2, y - height/2, x + width/2, y + height/2);
		// An alpha of 222 out of 255 lets the scene show faintly through the box.
		rectPaint.setColor(Color.argb(222, 10, 30, 10));
        setColor(Color.WHITE);
        setText(text);
	}
	public void draw(Canvas canvas) {
		// The box is drawn first so the text lands on top of it.
		canvas.drawRect(rect, rectPaint);
		super.draw(canvas);
	}
	@Override
	public Object getValue() {
		return null;
	}
	@Override
	public void setValue(Object value) {
	}
}
