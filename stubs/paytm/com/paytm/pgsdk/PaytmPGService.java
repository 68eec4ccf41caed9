/*
 * Stand-in for the Paytm payment SDK (billing; not served by any registry reachable here): only the
 * members this app calls. No payment is ever made: every transaction ends unpaid. See README.
 */
package com.paytm.pgsdk;

import android.content.Context;
import android.os.Bundle;

/** The payment service: here it answers every transaction as failed, unpaid. */
public class PaytmPGService {
    PaytmOrder order;

    public static PaytmPGService getStagingService() {
        return new PaytmPGService();
    }

    public static PaytmPGService getProductionService() {
        return new PaytmPGService();
    }

    public void initialize(PaytmOrder order, PaytmMerchant merchant, Object certificate) {
        this.order = order;
    }

    public void startPaymentTransaction(Context context, boolean hideHeader, boolean sendAllChecksumResponseParametersToPGServer,
                                        PaytmPaymentTransactionCallback callback) {
        Bundle response = new Bundle();
        response.putString("ORDERID", order.requestParameters.get("ORDER_ID"));
        response.putString("STATUS", "TXN_FAILURE");
        callback.onTransactionFailure("Payment not made: no payment service here", response);
    }
}
