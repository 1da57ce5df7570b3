/*
 * Stand-in for the Facebook SDK's LikeView: a plain "Like" button whose click opens the liked
 * object's address for result; the error listener hears when nothing can open it.
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;

import com.facebook.FacebookException;

public class LikeView extends Button {
	static final int REQUEST_CODE = 0xFB02;

	public enum ObjectType {
		PAGE
	}

	public interface OnErrorListener {
		void onError(FacebookException e);
	}

	private String objectId;
	private OnErrorListener onErrorListener;

	public LikeView(Context context) {
		super(context);
		setText("Like");
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					((Activity) getContext()).startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse(objectId)), REQUEST_CODE);
				} catch (ActivityNotFoundException e) {
					if (onErrorListener != null) {
						onErrorListener.onError(new FacebookException(e.getMessage()));
					}
				}
			}
		});
	}

	public void setObjectIdAndType(String objectId, ObjectType objectType) {
		this.objectId = objectId;
	}

	public void setOnErrorListener(OnErrorListener onErrorListener) {
		this.onErrorListener = onErrorListener;
	}
}
