/*
 * Stand-in for the Facebook SDK's ShareButton: a plain "Share" button whose click shares its
 * content the way the ShareDialog stand-in does, for result under the same request code.
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.facebook.share.model.ShareLinkContent;

public class ShareButton extends Button {
	private ShareLinkContent content;

	public ShareButton(Context context) {
		super(context);
		setText("Share");
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				((Activity) getContext()).startActivityForResult(ShareDialog.sendIntent(content), ShareDialog.REQUEST_CODE);
			}
		});
	}

	public void setShareContent(ShareLinkContent content) {
		this.content = content;
	}
}
