/*
 * Stand-in for the Paytm payment SDK (billing; not served by any registry reachable here): only the
 * members this app calls. No payment is ever made: every transaction ends unpaid. See README.
 */
package com.paytm.pgsdk;

import java.util.Map;

/** The order to pay: the request parameters. */
public class PaytmOrder {
    public final Map<String, String> requestParameters;

    public PaytmOrder(Map<String, String> requestParameters) {
        this.requestParameters = requestParameters;
    }
}
