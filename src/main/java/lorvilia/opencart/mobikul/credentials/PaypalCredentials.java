package lorvilia.opencart.mobikul.credentials;

import com.paypal.android.sdk.payments.PayPalConfiguration;

/** PayPal's settings: its no-network environment, so no payment leaves the device; no real key. */
public class PaypalCredentials {
    public static PayPalConfiguration config = new PayPalConfiguration()
            .environment(PayPalConfiguration.ENVIRONMENT_NO_NETWORK)
            .clientId("no-network");
}
