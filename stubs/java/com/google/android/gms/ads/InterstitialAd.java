// Stand-in for the Google Mobile Ads SDK's InterstitialAd (an ad service, not rebuilt here): loadAd
// marks a plain placeholder as loaded, show() uses it up; nothing is fetched or displayed.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd {
    private static final String TAG = "InterstitialAd";
    private String mAdUnitId;
    private boolean mLoaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void loadAd(AdRequest request) {
        mLoaded = true;
    }

    public boolean isLoaded() {
        return mLoaded;
    }

    public void show() {
        if (mLoaded) {
            mLoaded = false;
            Log.i(TAG, "placeholder interstitial shown for " + mAdUnitId);
        }
    }
}
