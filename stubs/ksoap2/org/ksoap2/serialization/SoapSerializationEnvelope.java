/*
 * Stand-in for the ksoap2 library: only the members this app calls. See README, "Stand-ins".
 */
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;

/** Writes a SoapObject request as a SOAP 1.1 envelope and gives back the reply. */
public class SoapSerializationEnvelope extends SoapEnvelope {
    public boolean dotNet;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    /** The request as the XML of a SOAP 1.1 envelope. */
    public String write() {
        SoapObject request = (SoapObject) bodyOut;
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
                .append("<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"").append(ENV).append("\" xmlns:ns1=\"")
                .append(escape(request.namespace)).append("\"><SOAP-ENV:Body><ns1:").append(request.name).append('>');
        for (PropertyInfo property : request.properties) {
            xml.append('<').append(property.name).append('>')
                    .append(escape(String.valueOf(property.value))).append("</").append(property.name).append('>');
        }
        return xml.append("</ns1:").append(request.name).append("></SOAP-ENV:Body></SOAP-ENV:Envelope>").toString();
    }

    /** The reply's return value; a Fault in the reply is thrown. */
    public Object getResponse() throws SoapFault {
        if (bodyIn instanceof SoapFault) {
            throw (SoapFault) bodyIn;
        }
        return bodyIn;
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
