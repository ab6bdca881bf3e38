/*
 * Declares one callback that receives a premium flag for updating ad display.
 */
package com.quavero.fbha.inf;

public interface InAppBillingUpdateUIListener {

    void updateAdsDisplay(boolean isPremium);
}
