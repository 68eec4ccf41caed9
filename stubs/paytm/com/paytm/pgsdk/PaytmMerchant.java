/*
 * Stand-in for the Paytm payment SDK (billing; not served by any registry reachable here): only the
 * members this app calls. No payment is ever made: every transaction ends unpaid. See README.
 */
package com.paytm.pgsdk;

/** The merchant's checksum addresses. */
public class PaytmMerchant {
    public final String checksumGenerationURL;
    public final String checksumValidationURL;

    public PaytmMerchant(String checksumGenerationURL, String checksumValidationURL) {
        this.checksumGenerationURL = checksumGenerationURL;
        this.checksumValidationURL = checksumValidationURL;
    }
}
