/*
 * Stand-in for the ksoap2 library: only the members this app calls. See README, "Stand-ins".
 */
package org.ksoap2;

import java.io.IOException;

/** A SOAP Fault the server answered with. */
public class SoapFault extends IOException {
    public final String faultcode;
    public final String faultstring;

    public SoapFault(String faultcode, String faultstring) {
        super(faultstring);
        this.faultcode = faultcode;
        this.faultstring = faultstring;
    }
}
