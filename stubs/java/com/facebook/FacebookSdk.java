/*
 * Stand-in for the Facebook SDK's entry point, which can't be had here: it only keeps the
 * application context it is initialised with.
 */
package com.facebook;

import android.content.Context;

public class FacebookSdk {
	private static Context applicationContext;

	public static synchronized void sdkInitialize(Context context) {
		applicationContext = context;
	}
}
