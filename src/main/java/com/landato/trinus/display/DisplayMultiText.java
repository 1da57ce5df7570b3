/*
 * Text item that cycles through a fixed list of strings; its value is the index of the string
 * shown.
 */
package com.landato.trinus.display;

public class DisplayMultiText extends DisplayText {
	int value = 0;
	String[] texts;
	
    public DisplayMultiText(MainDisplay mainDisplay, Type type, String[] texts, int initValue, int x, int y, int width, int height, int maxTextSize) {
        // initValue must be a valid index into texts, or the array access throws.
        super(mainDisplay, type, texts[initValue], x, y, width, height, maxTextSize);
        this.texts = texts;
        this.value = initValue;
        setValue(value);
	}
	
    @Override
	public Object getValue() {
		return value;
	}

	@Override
	public void setValue(Object value) {
		this.value = (int) value;
		setText(texts[(int)value]);
	}
	
	public int nextValue() {
		value++;
		// Wraps past the last entry: with three texts, value 2 advances to 0.
		if(value > texts.length - 1) value = 0;
		setValue(value);
		return value;
	}
	
	/**
	 * E.g. ("Port", 3) gives "Port 0", "Port 1" and "Port 2".
	 */
	public static String[] generateTexts(String name, int range) {
		String[] result = new String[range];
		for(int i = 0; i < range; i++) {
			result[i] = name + " " + i;
		}
		return result;
	}
	public static String[] generateTexts(String name, String[] range) {
		String[] result = new String[range.length];
		for(int i = 0; i < range.length; i++) {
			result[i] = name + " " + range[i];
		}
		return result;
	}
}
