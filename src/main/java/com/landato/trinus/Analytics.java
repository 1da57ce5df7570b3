/*
 * Wraps a single Google Analytics tracker for the app. init creates it once from the first
 * activity passed in and reports that activity's start, and end reports a stop. The instance
 * methods turn screens and streaming sessions into hits. Callers must call init before getInstance
 * or any instance method, because getInstance returns null until then and tracker is only set
 * inside init.
 */
package com.landato.trinus;

import android.app.Activity;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class Analytics {
	public enum SCREEN{TRINUS_MAIN,TRINUS_CONNECT,TRINUS_STREAM,TRINUS_CONFIG, TRINUS_UNLOCK}
	
	private static Analytics instance = null;
	GoogleAnalytics ga = null;
	private Tracker tracker;
	Activity activity;
	
	private Analytics(GoogleAnalytics ga) {
		this.ga = ga;
	}
	
	/**
	 * Later calls return the existing instance and ignore their activity, so only the first
	 * activity is stored and reported as started.
	 */
	public static Analytics init(Activity activity) {
		if (instance == null) {		
			GoogleAnalytics ga = GoogleAnalytics.getInstance(activity);
			instance = new Analytics(ga);
			instance.tracker = ga.newTracker(R.xml.global_tracker);
			instance.activity = activity;
			ga.reportActivityStart(activity);
		}
		return instance;
	}
	
	/**
	 * Resolves GoogleAnalytics from the given activity rather than the stored one, and does not
	 * depend on init having run.
	 */
	public static void end(Activity activity) {
		GoogleAnalytics ga = GoogleAnalytics.getInstance(activity);
		ga.reportActivityStop(activity);
	}
	
	public static Analytics getInstance() {
		return instance;
	}

	
	public void appStarted() {
					
	}
	
	/**
	 * Sends nothing for 3 minutes or less; otherwise it sends one bucketed event, e.g. 25 minutes
	 * falls in the 20 to 59 range and is sent as medStream with value 25.
	 */
	public void streamingDoneOLD(int liveMinutes, boolean activeConnection) {
		if (liveMinutes > 3) {
			tracker.setScreenName(SCREEN.TRINUS_STREAM.name());

			if (liveMinutes < 20) {
				tracker.send(new HitBuilders.EventBuilder().setCategory("shortStream").setAction("short").setLabel("duration").setValue(liveMinutes).build());
				
			} else if (liveMinutes < 60) {
				tracker.send(new HitBuilders.EventBuilder().setCategory("medStream").setAction("med").setLabel("duration").setValue(liveMinutes).build());	
			} else {
				tracker.send(new HitBuilders.EventBuilder().setCategory("longStream").setAction("long").setLabel("duration").setValue(liveMinutes).build());							
			}
		}
	}
	
	/**
	 * Signals end of streaming. Sends events based on duration and connection
	 */
	public void streamingDone(int streamMinutes, boolean activeConnection, int frameRate) {
		if (streamMinutes > 3) {
			streamingDoneOLD(streamMinutes, activeConnection);
			// The tracker's screen name stays TRINUS_STREAM for the hits sent below.
			screenFlow(SCREEN.TRINUS_STREAM);
	
			String duration = streamMinutes < 20 ? "shortSession" : (streamMinutes < 60 ? "mediumSession" : "longSession");
			
			tracker.send(new HitBuilders.EventBuilder().setCategory("sessionDuration").setAction(duration).setValue(streamMinutes).build());
	
			// A frameRate of -1 picks usb or wifi from activeConnection; any other value reports
			// moonlight.
			if (frameRate == -1) {
				tracker.send(new HitBuilders.EventBuilder().setCategory("connection").setAction(activeConnection?"usb":"wifi" ).setValue(frameRate).build());	
			} else {
				tracker.send(new HitBuilders.EventBuilder().setCategory("connection").setAction("moonlight").setValue(55).build());
			}
	    }
	}
	
	public void configUsed(boolean lens, boolean faceDetect, int streaming, int tracking) {

	}
	
	
	public void screenFlow(SCREEN screen) {
		tracker.setScreenName(screen.name());
		tracker.send(new HitBuilders.AppViewBuilder().build());
	}
}
