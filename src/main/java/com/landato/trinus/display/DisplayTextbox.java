package com.landato.trinus.display;

/**
 * Shows the label followed by a string value, and getValue returns the value alone.
 */
public class DisplayTextbox extends DisplayText {
	String value, label;
	public DisplayTextbox(MainDisplay mainDisplay, Type type, String label, int x, int y, int width, int height) {
		this(mainDisplay, type, label, null, x, y, width, height, 120);
	}
	public DisplayTextbox(MainDisplay mainDisplay, Type type, String label, String initValue, int x, int y, int width, int height, int maxTextSize) {
        super(mainDisplay, type, label, x, y, width, height, maxTextSize);
        this.label = label;
        setValue(initValue);
        setColor(MainDisplay.defaultColor);
	}
	@Override
	public Object getValue() {
		return value;
	}

	@Override
	public void setValue(Object value) {
		this.value = (String) value;
		// The text is re-fitted into rect after the value is appended; no value shows the label alone.
		setText(this.value == null ? label : label + " " + this.value);
	}
}
