/*
 * Stand-in for the Facebook SDK's ShareDialog: it shares link content through the system's
 * ACTION_SEND chooser, started for result under its own request code, and files the share
 * callback with the CallbackManager under that code.
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {
	static final int REQUEST_CODE = 0xFB01;
	private final Activity activity;

	public ShareDialog(Activity activity) {
		this.activity = activity;
	}

	public static boolean canShow(Class<? extends ShareLinkContent> contentType) {
		return true;
	}

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
		callbackManager.registerCallback(REQUEST_CODE, callback);
	}

	public void show(ShareLinkContent content) {
		activity.startActivityForResult(sendIntent(content), REQUEST_CODE);
	}

	static Intent sendIntent(ShareLinkContent content) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, content.getContentTitle());
		intent.putExtra(Intent.EXTRA_TEXT, content.getContentDescription() + " " + content.getContentUrl());
		return intent;
	}
}
