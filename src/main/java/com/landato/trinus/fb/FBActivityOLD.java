/*
 * Shows a Facebook share dialog for a fixed link and records the result in the "prefs" shared
 * preferences. onCreate initializes the SDK, reads the "full" intent extra and registers a share
 * callback through a CallbackManager. onActivityResult forwards each result to that manager, which
 * is how the callback learns the outcome. On success, non-full users get a reward toast and an
 * extraTime value, and full users get a thank-you. Both paths mark facebookPost as -1 and close
 * the activity, while cancel and error only show a toast.
 */
package com.landato.trinus.fb;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.landato.trinus.Consts;
import com.landato.trinus.R;

public class FBActivityOLD extends Activity {
    /**
     * Carries activity results back to the share callback; it is created in onCreate and must
     * exist before onActivityResult runs.
     */
    CallbackManager callbackManager;
    ShareDialog shareDialog;
    /**
     * Set from the "full" intent extra (default false) and chooses between the reward and
     * no-reward branches on success.
     */
    boolean isFullVersion = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fb);
        // The SDK is initialized before the CallbackManager and ShareDialog are created below.
        FacebookSdk.sdkInitialize(getApplicationContext());

        isFullVersion = this.getIntent().getBooleanExtra("full", false);
        callbackManager = CallbackManager.Factory.create();
        shareDialog = new ShareDialog(this);
        shareDialog.registerCallback(
                callbackManager,
                new FacebookCallback<Sharer.Result>() {
                    @Override
                    public void onSuccess(Sharer.Result result) {
                        if (!isFullVersion) {
                            Toast.makeText(getApplicationContext(), R.string.social_thanks_reward, Toast.LENGTH_LONG).show();
                            SharedPreferences sp = getSharedPreferences("prefs", 0);
                            SharedPreferences.Editor editor = sp.edit();
                            editor.putInt("facebookPost", -1);
                            // Stores FB_POST_EXTRA_TIME as the whole extraTime value; it does not
                            // add to what was stored before.
                            editor.putInt("extraTime", Consts.FB_POST_EXTRA_TIME);
                            // commit writes synchronously, so the values are stored before
                            // finish() closes the activity.
                            editor.commit();
                            Log.d("trinus", "Success Share" + result);
                        } else {
                            Toast.makeText(getApplicationContext(), R.string.social_thanks_no_reward, Toast.LENGTH_LONG).show();
                            SharedPreferences sp = getSharedPreferences("prefs", 0);
                            SharedPreferences.Editor editor = sp.edit();
                            editor.putInt("facebookPost", -1);
                            editor.commit();
                        }
                        // Only a successful share closes the activity; after cancel or error the
                        // screen stays open.
                        finish();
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


    }


    private void shareToWall() {
        // When the dialog cannot show link content, the method returns without any feedback.
        if (ShareDialog.canShow(ShareLinkContent.class)) {

            ShareLinkContent linkContent = new ShareLinkContent.Builder()
                    .setContentTitle("Trinus VR")
                    .setContentDescription(
                            getString(R.string.fbDesc))
                    .setImageUrl(Uri.parse("http://vrapp.example/wordpress/wp-content/uploads/2015/04/illustrated1-1024x618.png"))
                    .setContentUrl(Uri.parse("http://vrapp.example"))
                    .build();

            shareDialog.show(linkContent);


        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The share callback registered in onCreate only fires because of this forwarding.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }


}
