/*
 * Presents optional social actions (Twitter post, Twitter follow, Facebook share and like) and
 * stores each completed one as an int flag in the "prefs" shared preferences, with 1 meaning done
 * and -1 meaning not done. In a non-full version, each completed action adds
 * Consts.FB_POST_EXTRA_TIME to the stored extraTime; a full version only shows a thank-you toast.
 * Facebook share outcomes reach the ShareDialog callback through onActivityResult and the
 * CallbackManager, and likes are read from the result bundle. Twitter actions are tracked by
 * putting a marker code in staticResultCode before launch and consuming it in onResume. After each
 * change, showButtons rebuilds all visibility from the stored flags.
 */
package com.landato.trinus.fb;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.LikeView;
import com.facebook.share.widget.ShareButton;
import com.facebook.share.widget.ShareDialog;
import com.landato.trinus.Consts;
import com.landato.trinus.R;
import com.landato.trinus.Versioning;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;

import java.util.Iterator;

public class SocialActivity extends Activity {

    /**
     * Preference keys; every value under them is an int read through getPref.
     */
    public static String EXTRA_TIME = "extraTime";
    public static String FB_LIKE = "fbLike";
    public static String FB_SHARE = "fbShare";
    public static String TWITTER_SHARE = "twitterShare";
    public static String TWITTER_FOLLOW = "twitterFollow";
    public static int VALUE_SET = 1;
    /**
     * Also the default for missing keys in getPref, so an action that was never recorded reads as
     * not set.
     */
    public static int VALUE_NOT_SET = -1;
    CallbackManager callbackManager;
    ShareDialog shareDialog;
    boolean isFullVersion = false;
    SharedPreferences sp;

    /**
     * Stays null until onCreate builds it; showButtons checks for null because onResume can call
     * it.
     */
    LikeView likeView = null;
    ShareButton shareView = null;

    // set before launching a Twitter action, checked when the activity resumes
    int staticResultCode = -1;

    /**
     * onResume follows onCreate and any launched Twitter activity. The marker is reset to -1 after
     * checking so a later resume cannot credit the same action again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        checkTwitterActions(staticResultCode);
        staticResultCode = -1;
        showButtons();
    }

    /**
     * Twitter flags count only when the Twitter app is installed, and the Facebook like is never
     * required. Example: no Twitter app and FB_SHARE = 1 gives true; Twitter installed with
     * TWITTER_FOLLOW still -1 gives false.
     */
    public boolean allSocialDone(SharedPreferences sp) {
        boolean twitterInstalled = false;
        try {
            // getApplicationInfo throws NameNotFoundException when the package is absent, which
            // leaves twitterInstalled false.
            getPackageManager().getApplicationInfo("com.twitter.android", 0);
            twitterInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {
        }
        if (twitterInstalled && sp.getInt(TWITTER_SHARE, VALUE_NOT_SET) != VALUE_SET)
            return false;
        if (twitterInstalled && sp.getInt(TWITTER_FOLLOW, VALUE_NOT_SET) != VALUE_SET)
            return false;
        if (sp.getInt(FB_SHARE, VALUE_NOT_SET) != VALUE_SET)
            return false;

        return true;
    }

    /**
     * Each action button stays visible until its flag is set. The Facebook buttons are also hidden
     * in the full version, but the Twitter buttons are not. Reward and buy views appear only in
     * the non-full version.
     */
    private void showButtons() {
        boolean twitterInstalled = false;
        try {
            getPackageManager().getApplicationInfo("com.twitter.android", 0);
            twitterInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {
        }
        final ImageView twitterPostButton = (ImageView) findViewById(R.id.twitterPostImage);
        if (twitterInstalled && getPref(TWITTER_SHARE) != VALUE_SET) {
            twitterPostButton.setVisibility(View.VISIBLE);
        } else
            twitterPostButton.setVisibility(View.INVISIBLE);

        final ImageView twitterFollowButton = (ImageView) findViewById(R.id.twitterFollowImage);
        if (twitterInstalled && getPref(TWITTER_FOLLOW) != VALUE_SET)
            twitterFollowButton.setVisibility(View.VISIBLE);
        else
            twitterFollowButton.setVisibility(View.INVISIBLE);


        if (shareView != null) {
            if (getPref(FB_SHARE) != VALUE_SET && !isFullVersion)
                shareView.setVisibility(View.VISIBLE);
            else
                shareView.setVisibility(View.INVISIBLE);
        }

        if (likeView != null) {
            if (getPref(FB_LIKE) != VALUE_SET && !isFullVersion)
                likeView.setVisibility(View.VISIBLE);
            else
                likeView.setVisibility(View.INVISIBLE);
        }
        if (!isFullVersion) {
            findViewById(R.id.rewardsText).setVisibility(View.VISIBLE);
            findViewById(R.id.buyButton).setVisibility(View.VISIBLE);
            findViewById(R.id.buyFullText).setVisibility(View.VISIBLE);
            // Once every counted action is done, the reward text is hidden and the buy text
            // changes to the social-done message.
            if (allSocialDone(sp)) {
                findViewById(R.id.rewardsText).setVisibility(View.INVISIBLE);
                ((TextView) findViewById(R.id.buyFullText)).setText(R.string.desc_social_activity_buy_social_done);
            }
        } else {
            findViewById(R.id.rewardsText).setVisibility(View.INVISIBLE);
            findViewById(R.id.buyButton).setVisibility(View.INVISIBLE);
            findViewById(R.id.buyFullText).setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflated as a RelativeLayout so the Facebook views added below can be placed with rules
        // relative to twitterPostButton.
        RelativeLayout mainLayout = (RelativeLayout) getLayoutInflater().inflate(R.layout.activity_fb, null);
        setContentView(mainLayout);
        sp = getSharedPreferences("prefs", 0);
        isFullVersion = Versioning.isFullVersion();
        // The SDK is initialized before the ShareDialog, LikeView and ShareButton are created.
        FacebookSdk.sdkInitialize(getApplicationContext());

        //TWITTER
        final ImageView twitterFollowButton = (ImageView) findViewById(R.id.twitterFollowImage);
        twitterFollowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The marker is set before launching so onResume credits the follow when the user
                // comes back; the same hash is used as the request code.
                staticResultCode = TWITTER_FOLLOW.hashCode();
                startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?user_id=1234567890")), TWITTER_FOLLOW.hashCode());
            }
        });


        final ImageView twitterPostButton = (ImageView) findViewById(R.id.twitterPostImage);
        twitterPostButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                System.out.println("android.resource://" + getPackageName() + "/drawable/twitterpic");
                // Points at the bundled twitterpic drawable as the image attached to the tweet.
                Uri twitPic = Uri.parse("android.resource://" + getPackageName() + "/drawable/twitterpic");

                TweetComposer.Builder builder = new TweetComposer.Builder(SocialActivity.this)
                        .text(getResources().getString(R.string.postTweet))
                        .image(twitPic);
                // TweetComposer is not started for a result here, so the marker consumed in
                // onResume is what records the post.
                staticResultCode = TWITTER_SHARE.hashCode();
                builder.show();
            }
        });


        callbackManager = CallbackManager.Factory.create();
        shareDialog = new ShareDialog(this);
        // This callback only runs when onActivityResult passes results to callbackManager.
        shareDialog.registerCallback(
                callbackManager,
                new FacebookCallback<Sharer.Result>() {
                    @Override
                    public void onSuccess(Sharer.Result result) {
                        if (!isFullVersion) {
                            Toast.makeText(getApplicationContext(), R.string.social_thanks_reward, Toast.LENGTH_LONG).show();
                            // Sets the done flag first so the showButtons call below hides the
                            // share button.
                            setPref(FB_SHARE, VALUE_SET);
                            setPref(EXTRA_TIME, getPref(EXTRA_TIME) + Consts.FB_POST_EXTRA_TIME);
                            Log.d("trinus", "Success Share" + result);
                        } else {
                            Toast.makeText(getApplicationContext(), R.string.social_thanks_no_reward, Toast.LENGTH_LONG).show();
                            setPref(FB_SHARE, VALUE_SET);
                        }
                        // Refreshes visibility so the completed share disappears and allSocialDone
                        // is evaluated again.
                        showButtons();
                    }

                    @Override
                    public void onCancel() {
                        Toast.makeText(getApplicationContext(), R.string.postToFBCancel, Toast.LENGTH_LONG).show();
                        Log.d("trinus", "Cancelled Share");
                    }

                    @Override
                    public void onError(FacebookException e) {
                        Toast.makeText(getApplicationContext(), R.string.postToFBError, Toast.LENGTH_LONG).show();
                        Log.d("trinus", "Error " + e);

                    }

                }
        );


        likeView = new LikeView(this);
        // The like targets a Facebook page object; result handling is in onActivityResult through
        // fbLike.
        likeView.setObjectIdAndType("https://www.facebook.com/ExampleVrPage", LikeView.ObjectType.PAGE);
        likeView.setOnErrorListener(new LikeView.OnErrorListener() {
            @Override
            public void onError(FacebookException e) {
                Log.e("trinus", "Could not execute like " + e);
            }
        });
        RelativeLayout.LayoutParams likeRelativeParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        likeRelativeParams.addRule(RelativeLayout.ALIGN_TOP, twitterPostButton.getId());
        likeRelativeParams.addRule(RelativeLayout.RIGHT_OF, twitterPostButton.getId());
        likeRelativeParams.leftMargin = 80;
        // Placed to the right of twitterPostButton with an 80 px left margin; the share button
        // below uses 240 px so the two sit side by side.
        likeView.setLayoutParams(likeRelativeParams);
        mainLayout.addView(likeView);


        shareView = new ShareButton(this);
        // Uses the same link, title, description and image as the shared post content.
        shareView.setShareContent(new ShareLinkContent.Builder()
                .setContentTitle("Trinus VR")
                .setContentDescription(
                        getString(R.string.fbDesc))
                .setImageUrl(Uri.parse("http://vrapp.example/wordpress/wp-content/uploads/2015/04/illustrated1-1024x618.png"))
                .setContentUrl(Uri.parse("http://vrapp.example"))
                .build()
        );
        RelativeLayout.LayoutParams fbShareRelativeParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        fbShareRelativeParams.addRule(RelativeLayout.ALIGN_TOP, twitterPostButton.getId());
        fbShareRelativeParams.addRule(RelativeLayout.RIGHT_OF, twitterPostButton.getId());
        fbShareRelativeParams.leftMargin = 240;
        shareView.setLayoutParams(fbShareRelativeParams);
        mainLayout.addView(shareView);


        final View backButton = findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        View buyButton = findViewById(R.id.buyButton);
        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.landato.trinus.full"));
                    // Tries the store app's market URI first; if no activity handles it, the web
                    // store URL is opened instead.
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    Intent i = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=com.landato.trinus.full"));
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                }

                // Closes this screen after the store is opened.
                finish();
            }
        });

    }

    /**
     * Matches the code against the hash markers of TWITTER_SHARE and TWITTER_FOLLOW. A match sets
     * that flag and either thanks a full user or adds FB_POST_EXTRA_TIME to extraTime; any other
     * value, including -1, does nothing.
     */
    private void checkTwitterActions(int resultCode) {
        if (resultCode == TWITTER_SHARE.hashCode()) {
            setPref(TWITTER_SHARE, VALUE_SET);
            if (isFullVersion) {
                Toast.makeText(getApplicationContext(), R.string.social_thanks_no_reward, Toast.LENGTH_LONG).show();
            } else {
                int time = getPref(EXTRA_TIME);
                setPref(EXTRA_TIME, Consts.FB_POST_EXTRA_TIME + time);
                Toast.makeText(getApplicationContext(), R.string.social_thanks_reward, Toast.LENGTH_LONG).show();
            }
        }
        if (resultCode == TWITTER_FOLLOW.hashCode()) {
            setPref(TWITTER_FOLLOW, VALUE_SET);
            if (isFullVersion) {
                Toast.makeText(getApplicationContext(), R.string.social_thanks_no_reward, Toast.LENGTH_LONG).show();
            } else {
                int time = getPref(EXTRA_TIME);
                setPref(EXTRA_TIME, Consts.FB_POST_EXTRA_TIME + time);
                Toast.makeText(getApplicationContext(), R.string.social_thanks_reward, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code is checked against the same Twitter markers used in onResume.
        checkTwitterActions(resultCode);

        // A result with no intent carries no like information, so the like check is skipped.
        if (data != null) {
            if (fbLike(data.getExtras())) {
                setPref(FB_LIKE, VALUE_SET);
                if (isFullVersion) {
                    Toast.makeText(getApplicationContext(), R.string.social_thanks_no_reward, Toast.LENGTH_LONG).show();
                } else {
                    // Reads the current total and adds FB_POST_EXTRA_TIME, so rewards add up
                    // across actions.
                    int time = getPref(EXTRA_TIME);
                    setPref(EXTRA_TIME, Consts.FB_POST_EXTRA_TIME + time);
                    Toast.makeText(getApplicationContext(), R.string.social_thanks_reward, Toast.LENGTH_LONG).show();
                }
            }
        }


        showButtons();
        Log.i("trinus", "Total extra time: " + getPref(EXTRA_TIME));
        // Forwarded last, after the like and Twitter checks, so the ShareDialog callback can
        // handle a share result.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    // a like is reported in the result args bundle as ('object_is_liked', true)
    private boolean fbLike(Bundle extras) {
        try {
            if (extras.containsKey("com.facebook.platform.protocol.RESULT_ARGS")) {
                Bundle data = (Bundle) extras.get("com.facebook.platform.protocol.RESULT_ARGS");
                if (data.getBoolean("object_is_liked")) {
                    return true;
                }
            }
        } catch (Exception e) {
            Log.e("trinus", "Failed social check " + e);
        }
        return false;
    }

    /**
     * Missing keys return VALUE_NOT_SET (-1).
     */
    private int getPref(String pref) {
        return sp.getInt(pref, VALUE_NOT_SET);
    }

    /**
     * commit writes synchronously before returning, so the value is stored before the next getPref
     * or showButtons call.
     */
    private void setPref(String key, int val) {
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(key, val);
        editor.commit();
    }

    /**
     * Prints every key of a bundle to standard output as key=value and recurses into nested
     * bundles, printing a "Bundle <key>" header before each one.
     */
    private void showBundle(Bundle b) {
        Iterator<String> keys = b.keySet().iterator();
        while (keys.hasNext()) {
            String k = keys.next();
            if (b.get(k) instanceof Bundle) {
                System.out.println("Bundle " + k);
                showBundle((Bundle) b.get(k));
            } else
                System.out.println(k + "=" + b.get(k));
        }
    }

}
