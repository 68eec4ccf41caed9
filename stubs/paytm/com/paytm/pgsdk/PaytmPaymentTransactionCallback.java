/*
 * Stand-in for the Paytm payment SDK (billing; not served by any registry reachable here): only the
 * members this app calls. No payment is ever made: every transaction ends unpaid. See README.
 */
package com.paytm.pgsdk;

import android.os.Bundle;

/** What the payment flow reports back. */
public interface PaytmPaymentTransactionCallback {
    void someUIErrorOccurred(String inErrorMessage);

    void networkNotAvailable();

    void clientAuthenticationFailed(String inErrorMessage);

    void onErrorLoadingWebPage(int iniErrorCode, String inErrorMessage, String inFailingUrl);

    void onBackPressedCancelTransaction();

    void onTransactionSuccess(Bundle inResponse);

    void onTransactionFailure(String inErrorMessage, Bundle inResponse);
}
