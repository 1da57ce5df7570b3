/*
 * Holds the settings for one streaming session as public mutable fields: network, video and sensor
 * stream choices, ports, display options and lens-distortion values. Two helper methods derive
 * quality decisions from speedOverQuality, lens and serverNoLens.
 */
package com.landato.trinus;

import android.graphics.Rect;

public class ConfigParams {
	public static String VERSION_STANDARD = "std";
	public static byte[] VERSION_LINK = new byte[]{2};
	
	/**
	 * Names for the stream kinds; videoStream and sensorStream are left null by the constructor
	 * until assigned.
	 */
	public static String VIDEO_STREAM_LIMELIGHT = "limelight";
	public static String VIDEO_STREAM_MJPEG = "mjpeg";
	public static String VIDEO_STREAM_H264 = "h264";
	public static String VIDEO_STREAM_NONE = "none";
	public static String SENSOR_STREAM_TCP = "normal";
	public static String SENSOR_STREAM_UDP = "udp";
	public static String SENSOR_STREAM_NONE = "none";
	
	public boolean checkInternet = true;
	public boolean vrMode = false;
	public int firstMessageCode = 0;
	public int updateMessageCode = 0;
	
	
	public int videoPort;
	public DetectedNetwork net;
	public boolean buffering;
	public boolean lens;
	public boolean serverNoLens;
	public int speedOverQuality;
	public boolean seeThroughGesture;
	
	public int facebookPost;
	public int noseType;
	public int noseSize;
	public int fakeRoll;
	public boolean usbViaAdb;
	public boolean wifiAutoConnect;
	public boolean frameSkip;
	public boolean flipView;
	
	public boolean sensorFilter = false;
	public int sensorType = 0;
	/**
	 * Lens-distortion defaults stored as x,y pairs, except warpValues, which has four components.
	 */
	public float[] screenCenterValues = new float[]{0.5f, 0.5f};
	public float[] lensCenterValues = new float[]{0.5363248f, 0.5f};
	public float[] scaleValues = new float[]{0.1469278f, 0.23f};
	public float[] scaleInValues = new float[]{2.45f, 1.7f};
	public float[] warpValues = new float[]{2.3f, 0.22f, 0.24f, 0.00f};
	public Rect screenRect;
	public int socialExtraTimeMinutes = 0;
	public float unlockDays = -1;
	public String brand = null;
	public String videoStream;
	public String sensorStream;//tcpudp
	public int sensorPort;
	public boolean motionBoost = false;
	/**
	 * Where StreamedSurfaceVideoShaderView reads the H.264 stream from.
	 */
	public String videoStreamUrl = "http://192.168.173.1:1234/test";
	
	/**
	 * Only videoPort (7777), frameSkip and screenRect are set here; every other field keeps its
	 * Java default or initializer, e.g. lens false and speedOverQuality 0.
	 */
	public ConfigParams(Rect screenRect) {
		videoPort = 7777;
		frameSkip = true;
		this.screenRect = screenRect;
	}
	
	/**
	 * Indicates to the client that it must use a low quality stream.
	 */
	public boolean imageLowQuality() {
		// With speedOverQuality 0 or 1 this returns true; 2 or more returns false.
		return speedOverQuality <= 1;
	}
	/**
	 * True when lens correction is off, speed is preferred (0) or the server applies no lens correction.
	 */
	public boolean lensCorrectionLowQuality() {
		// Example: lens on, speedOverQuality 2 and serverNoLens false give false; changing any one
		// of them gives true.
		return !lens || speedOverQuality == 0 || serverNoLens;
	}
}
