package com.quavero.fbha.util;

import android.app.Activity;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.quavero.fbha.R;

/**
 * Offers the no-ads purchase. The billing client answers unpaid, so the user is told the purchase
 * did not go through and the ads stay.
 */
public class AppBilling implements BillingClient.PurchasesUpdatedListener {
	private static final String SKU_NO_ADS = "no_ads";
	private final Activity mActivity;
	private final BillingClient mBillingClient;

	public AppBilling(Activity activity) {
		mActivity = activity;
		mBillingClient = new BillingClient(this);
	}

	public void showBuyNoAds() {
		mBillingClient.launchBillingFlow(SKU_NO_ADS);
	}

	@Override
	public void onPurchasesUpdated(boolean purchased) {
		if (!purchased) {
			Toast.makeText(mActivity, R.string.purchase_not_done, Toast.LENGTH_SHORT).show();
		}
	}
}
