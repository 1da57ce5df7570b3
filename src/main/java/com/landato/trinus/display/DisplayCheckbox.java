/*
 * Text item whose boolean value shows as color: onColor when true, offColor when false.
 */
package com.landato.trinus.display;

import android.text.StaticLayout;
import android.text.TextPaint;

public class DisplayCheckbox extends DisplayText {
	TextPaint textPaint = new TextPaint();
	boolean value;
	String text;
	StaticLayout staticLayout;
	int maxTextSize = 120;
    public DisplayCheckbox(MainDisplay mainDisplay, Type type, String text, boolean initValue, int x, int y, int width, int height, int maxTextSize) {
        super(mainDisplay, type, text, x, y, width, height, maxTextSize);
        // Colors the text for the initial value; the short constructor starts false with a size
        // cap of 120.
        setValue(initValue);
	}
    public DisplayCheckbox(MainDisplay mainDisplay, Type type, String text, int x, int y, int width, int height) {
        this(mainDisplay, type, text, false, x, y, width, height, 120);
	}
	@Override
	public Object getValue() {
		return value;
	}

	@Override
	public void setValue(Object value) {
		// Unboxing means a non-Boolean argument throws ClassCastException and a null one
		// NullPointerException.
		this.value = (boolean) value;
		if(this.value)
			setColor(MainDisplay.onColor);
		else
			setColor(MainDisplay.offColor);
	}
}
