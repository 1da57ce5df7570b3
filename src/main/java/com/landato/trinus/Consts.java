/*
 * Shared constants: protocol request bytes, output format ids, calibration command ids and the
 * masks that split a command int. It also holds buffer sizes used by DataPipeline and timing
 * values.
 */
package com.landato.trinus;

import java.text.SimpleDateFormat;
import java.util.HashSet;

public class Consts {
	public static String VERSION_NAME = "2.0.2";
	public static SimpleDateFormat SDF = new SimpleDateFormat("dd/MM/yyyy");
	

	public static final String SPECIAL_C = "null";

	
	public static final byte[] REQ_DATA = {101}, REQ_END={102}, SEND_SENSOR={33};
	public static final String TAG = "trinus";
	public static final int TRINUS_FORMAT = 0,
							OPENTRACK_FORMAT = 1,
							FREEPIE_FORMAT = 2;
	
public static final int CMD_SCREEN_CENTER_X = 1,
						CMD_SCREEN_CENTER_Y = 2,
						CMD_LENS_CENTER_X = 3,
						CMD_LENS_CENTER_Y = 4,
						CMD_SCALE_X = 5,
						CMD_SCALE_Y = 6,
						CMD_SCALE_IN_X = 7,
						CMD_SCALE_IN_Y = 8,
						CMD_WARP_X = 9,
						CMD_WARP_Y = 10,
						CMD_WARP_Z = 11,
						CMD_WARP_W = 12,
						CMD_RESET_LENS = 13,
						CMD_RESET_SENSOR = 14,
						CMD_IMAGE_RESIZE_FAKE3D = 15,
						CMD_IMAGE_RESIZE_REAL3D = 16;
						
	/**
	 * CMD_VALUE_MASK covers the low 24 bits and CMD_KEY_MASK covers bits 24 to 29, so a key such
	 * as CMD_SCALE_X shifted left by 24 can share one int with a value below 2^24.
	 */
	public static final int CMD_VALUE_MASK = Integer.parseInt("0000000111111111111111111111111",2),
							CMD_KEY_MASK = Integer.parseInt("0111111000000000000000000000000",2);
	
	/***************PIPELINE*/
	public static final int BUFFER_LENGTH = 1500000, 
							BUFFER_SIZE = 1,
							WAIT = 3;
	
	/**
	 * Fixed set of two strings, filled once when the class loads.
	 */
	static HashSet<String> providers = new HashSet<String>();
	static {
		providers.add("_defaulttglibva");
		providers.add("_tguivatglibva");
	}
	
	final public static int SENSOR_FREQUENCY_MS = 3;
	public static final int VR_CLICK_DELAY = 1500;
	
	public static int FB_POST_EXTRA_TIME = 1800000;
	
	
	public static final int MOTION_BOOST_THRESHOLD = 196;
}
