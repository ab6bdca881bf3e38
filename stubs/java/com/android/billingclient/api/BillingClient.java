// Stand-in for the Google Play Billing client (in-app purchases, not served here): there is no
// store to reach, so every purchase answers unpaid at once, without any network.
package com.android.billingclient.api;

public class BillingClient {

	public interface PurchasesUpdatedListener {
		void onPurchasesUpdated(boolean purchased);
	}

	private final PurchasesUpdatedListener mListener;

	public BillingClient(PurchasesUpdatedListener listener) {
		mListener = listener;
	}

	public void launchBillingFlow(String sku) {
		mListener.onPurchasesUpdated(false);
	}
}
