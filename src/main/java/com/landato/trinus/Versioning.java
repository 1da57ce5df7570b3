/*
 * Decides edition-dependent behaviour: the version label, trial time limits, the extra button's
 * icon and intent, and a branded background. Each method compares the fixed build string "skyrim"
 * against edition names, so only the skyrim branches ever match. Brand branches also read
 * unlockDays from ConfigParams, where -1 and -2 pick different buttons.
 */
package com.landato.trinus;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.landato.trinus.activity.MainActivity;

public class Versioning {
	
	
	static final int TEST_DURATION=15; //minutes
	static final int TEST_COOL_DOWN=1; // minute
	
	
	static String packageName= MainActivity.class.getPackage().getName();

	public static boolean isFullVersion(){
		// The literal comparison is always false, so this always returns false.
		if("skyrim".equals("full")){
			return true;
		}
		return false;
	}
	
	public static String getVersionName(){
		return "skyrim".startsWith("brand") ? "TrinusVR (v"+Consts.VERSION_NAME+")" : "TrinusVR "+Consts.VERSION_NAME+" "+"skyrim".toLowerCase();
	}

	public static int getCoolDownMinutes(ConfigParams configParams) {
		// Returns -1 when unlockDays is positive and 1 otherwise, since isFullVersion is false.
		return isFullVersion() || configParams.unlockDays>0 ? -1 : TEST_COOL_DOWN;
	}

	public static int maxPlaytimeMinutes(ConfigParams configParams) {
		int ret=0;
		
		// An unlockDays of 0 or more gives 0. Negative values reach the skyrim branch and get a
		// 30-minute limit.
		if(configParams.unlockDays>=0 || Versioning.isFullVersion()){
			ret=0;
		}else if("skyrim".equals("skyrim")){
			ret=30; //<--keep in mind is not timer, but max play time!
		}else if("skyrim".equals("lite")){
			ret=TEST_DURATION+configParams.socialExtraTimeMinutes;
		}else{
			ret=TEST_DURATION; //static mins (no social)
		}

		return ret; 
	}

	public static int getExtraButton(ConfigParams configParams) {
		int ret=-1;
		if("skyrim".equals("skyrim")){
			// For this build the result is always the buy icon; the lite and brand checks below
			// never match.
			ret=R.drawable.extra_button_buy;
		}
		if("skyrim".equals("lite")){
			ret=R.drawable.extra_button_unlock;
		}
		if("skyrim".startsWith("brand")){
			if(configParams.unlockDays==-1){
				ret=R.drawable.extra_button_unlock;
			}else if(configParams.unlockDays==-2){
				ret=R.drawable.extra_button_buy;
			}
		}
		return ret;
	}
	/**
	 * Builds a view intent for the store's market URI with CLEAR_TOP; the catch builds the same
	 * kind of intent for the store web page instead.
	 */
	private static Intent buyFullIntent() {
		Intent i=null;
		try {
			i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.landato.trinus.full"));
		    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		} catch (ActivityNotFoundException anfe) {
		    i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.landato.trinus.full"));
		    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}
		return i;
	}
	
	public static Intent getExtraButtonIntent(Context appContext, ConfigParams configParams) {
		Intent i = null;
		if("skyrim".equals("skyrim")){
			i=buyFullIntent();
		}
		if("skyrim".equals("lite")){
			try {
				// Activities are loaded by name through reflection, so builds without the class
				// still compile; if the class is missing, the method returns null.
				i = new Intent(appContext,Class.forName("com.landato.trinus.activity.UnlockActivity"));
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			} catch (ClassNotFoundException cnf) {
				//activity not present in this build
			}
		}
		if("skyrim".startsWith("brand")){
			if(configParams.unlockDays==-1){
				try {
					i = new Intent(appContext,Class.forName("com.landato.trinus.activity.VoucherCodeActivity"));
				} catch (ClassNotFoundException cnf) {
					//activity not present in this build
				}
			}else{
				i=buyFullIntent();
			}
		}
		return i;
	}

	public static int getBackgroundResource(Activity activity,ConfigParams configParams) {
		int res=R.drawable.background;
		String defName="background_";
		// With a brand set, looks for a drawable named "background_" plus the brand, for example
		// background_acme for brand acme, and falls back to the default background when the lookup
		// returns 0.
		if(configParams.brand!=null){
			res=Utils.getResourceByName(defName+configParams.brand, "drawable", activity);
			if(res<=0)
				res=R.drawable.background;
		}
		return res;
	}

	public static String getBuild() {
		return "skyrim";
	}
}
