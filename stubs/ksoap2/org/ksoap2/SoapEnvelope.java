/*
 * Stand-in for the ksoap2 library (not served by any registry reachable here): only the members
 * this app calls. See README, "Stand-ins".
 */
package org.ksoap2;

/** A SOAP envelope: the version and the request it carries out. */
public class SoapEnvelope {
    public static final int VER11 = 110;
    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    public final int version;
    public Object bodyOut;
    /** The text of the reply's return element, or the Fault the reply held. */
    public Object bodyIn;
    public String xsd;
    public String enc;

    public SoapEnvelope(int version) {
        this.version = version;
    }

    public void setOutputSoapObject(Object request) {
        bodyOut = request;
    }
}
