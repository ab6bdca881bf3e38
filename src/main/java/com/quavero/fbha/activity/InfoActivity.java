/*
 * Shows an info screen with two buttons that open outside pages: a Facebook page and a store
 * listing. For Facebook, the link is chosen by whether the Facebook app is installed and which
 * version it is. If no activity can handle a link, the exception is caught and the tap does
 * nothing.
 */
package com.quavero.fbha.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.quavero.fbha.R;

public class InfoActivity extends Activity implements View.OnClickListener {
    private String FACEBOOK_PAGE_ID = "YOUR_FACEBOOK_PAGE_ID";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.info);

        findViewById(R.id.facebook).setOnClickListener(this);
        findViewById(R.id.play_store).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.facebook:
                try{
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(getFacebookPageURL(this)));
                    // NO_HISTORY keeps the launched activity out of the history stack once the
                    // user leaves it.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    startActivity(intent);
                }catch (Exception e){
                }
                break;
            case R.id.play_store:
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.pyno_url))));
                }catch (Exception e){
                }
                break;
        }
    }

    //method to get the right URL to use in the intent
    public String getFacebookPageURL(Context context) {
        String FACEBOOK_URL = getString(R.string.facebook_url);
        PackageManager packageManager = context.getPackageManager();
        try {
            // Reading the package info throws NameNotFoundException when the Facebook app is not
            // installed, and the plain web URL is returned instead. Versions at 3002850 or above
            // get a facewebmodal link wrapping the web URL; older versions get a page-id link.
            int versionCode = packageManager.getPackageInfo("com.facebook.katana", 0).versionCode;
            if (versionCode >= 3002850) { //newer versions of fb app
                return "fb://facewebmodal/f?href=" + FACEBOOK_URL;
            } else { //older versions of fb app
                return "fb://page/" + FACEBOOK_PAGE_ID;
            }
        } catch (PackageManager.NameNotFoundException e) {
            return FACEBOOK_URL; //normal web url
        }
    }
}
