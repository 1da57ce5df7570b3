/*
 * Tests that SocialActivity rewards each social action once. Each action (tweet, Twitter follow,
 * Facebook like, Facebook share) stores VALUE_SET under its key, raises EXTRA_TIME to a running
 * total, shows the thanks toast and hides its button. Twitter actions are credited when the
 * activity is paused and resumed after launching their intent. Facebook actions are credited when
 * their result is delivered through receiveResult. A second test checks that back finishes the
 * screen and that buy opens the store listing and then finishes.
 */
package com.landato.trinus.fb;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.landato.trinus.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * The social screen: each action is rewarded once with extra time and its button hides.
 */
@RunWith(RobolectricTestRunner.class)
public class SocialActivityTest {
	/**
	 * The assertions hold only if SocialActivity writes its flags and EXTRA_TIME to this same
	 * preferences file.
	 */
	SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("prefs", 0);

	/**
	 * extraTime is the running total expected after this action, not the amount it adds.
	 */
	private void rewarded(SocialActivity activity, String action, int extraTime, View button) {
		assertEquals(action, SocialActivity.VALUE_SET, prefs.getInt(action, SocialActivity.VALUE_NOT_SET));
		assertEquals(extraTime, prefs.getInt(SocialActivity.EXTRA_TIME, 0));
		assertEquals(activity.getString(R.string.social_thanks_reward), ShadowToast.getTextOfLatestToast());
		assertEquals(View.INVISIBLE, button.getVisibility());
	}

	@Test
	public void eachActionAddsExtraTimeOnce() throws Exception {
		// Registers a package under this name with Robolectric's package manager before the
		// activity is built; with it in place the tweet button is expected to be visible.
		PackageInfo twitter = new PackageInfo();
		twitter.packageName = "com.twitter.android";
		twitter.applicationInfo = new ApplicationInfo();
		twitter.applicationInfo.packageName = twitter.packageName;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(twitter);
		// Starts the total at 0 so each expected total is exact: 1800000 after the tweet, then
		// 3600000, 5400000 and 7200000, one step of 1800000 per action.
		prefs.edit().putInt(SocialActivity.EXTRA_TIME, 0).commit();
		ActivityController<SocialActivity> controller = Robolectric.buildActivity(SocialActivity.class).setup();
		SocialActivity activity = controller.get();
		ShadowActivity screen = shadowOf(activity);
		View tweet = activity.findViewById(R.id.twitterPostImage);
		assertEquals(View.VISIBLE, tweet.getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.rewardsText).getVisibility());

		tweet.performClick();
		Intent composer = screen.getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, composer.getAction());
		assertEquals(activity.getString(R.string.postTweet), composer.getStringExtra(Intent.EXTRA_TEXT));
		Uri image = composer.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("android.resource://com.landato.trinus/drawable/twitterpic", image.toString());
		// Opens the resource URI through the content resolver to show that it names a real 64 by
		// 64 image.
		Bitmap pic = BitmapFactory.decodeStream(activity.getContentResolver().openInputStream(image));
		assertEquals(64, pic.getWidth());
		assertEquals(64, pic.getHeight());
		// The reward is given on return to the activity, so a pause and resume after the click is
		// what credits the tweet.
		controller.pause().resume();
		rewarded(activity, SocialActivity.TWITTER_SHARE, 1800000, tweet);
		// Returning a second time must leave the total at 1800000, because the flag is already
		// set.
		controller.pause().resume();
		assertEquals("rewarded once", 1800000, prefs.getInt(SocialActivity.EXTRA_TIME, 0));

		View follow = activity.findViewById(R.id.twitterFollowImage);
		follow.performClick();
		// The follow is started for a result with a URI of scheme twitter; crediting again happens
		// on resume rather than on that result.
		assertEquals("twitter", screen.getNextStartedActivityForResult().intent.getData().getScheme());
		controller.pause().resume();
		rewarded(activity, SocialActivity.TWITTER_FOLLOW, 3600000, follow);

		activity.likeView.performClick();
		Bundle liked = new Bundle();
		liked.putBoolean("object_is_liked", true);
		// The like result carries object_is_liked true in a bundle under the result-arguments
		// extra; the activity reads the like from there.
		screen.receiveResult(screen.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().putExtra("com.facebook.platform.protocol.RESULT_ARGS", liked));
		rewarded(activity, SocialActivity.FB_LIKE, 5400000, activity.likeView);

		activity.shareView.performClick();
		Intent share = screen.getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// For the share, a RESULT_OK with no data intent is enough to credit it.
		screen.receiveResult(share, Activity.RESULT_OK, null);
		rewarded(activity, SocialActivity.FB_SHARE, 7200000, activity.shareView);

		// Once all four actions are rewarded, the rewards text hides and the buy text switches to
		// its done wording.
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.rewardsText).getVisibility());
		assertEquals(activity.getString(R.string.desc_social_activity_buy_social_done),
				((TextView) activity.findViewById(R.id.buyFullText)).getText().toString());
	}

	@Test
	public void backFinishesAndBuyOpensTheStore() {
		SocialActivity activity = Robolectric.setupActivity(SocialActivity.class);
		activity.findViewById(R.id.backButton).performClick();
		// Back only finishes the activity and starts nothing.
		assertTrue(activity.isFinishing());

		activity = Robolectric.setupActivity(SocialActivity.class);
		activity.findViewById(R.id.buyButton).performClick();
		// Buy starts a market URI for the full package and also finishes the screen.
		assertEquals("market://details?id=com.landato.trinus.full", shadowOf(activity).getNextStartedActivity().getDataString());
		assertTrue(activity.isFinishing());
	}
}
