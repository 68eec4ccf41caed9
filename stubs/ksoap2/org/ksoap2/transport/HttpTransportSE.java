/*
 * Stand-in for the ksoap2 library: only the members this app calls. See README, "Stand-ins".
 */
package org.ksoap2.transport;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** Posts a SOAP envelope over HTTP and reads the reply into the envelope. */
public class HttpTransportSE {
    public final String url;
    public final int timeout;
    public boolean debug;
    public String xmlVersionTag = "";

    public HttpTransportSE(String url, int timeout) {
        this.url = url;
        this.timeout = timeout;
    }

    /**
     * The tag is stored but never written into the request in this stub, unlike ksoap2, which puts
     * it ahead of the envelope.
     */
    public void setXmlVersionTag(String tag) {
        xmlVersionTag = tag;
    }

    /** Sends the envelope's request; a network failure is an IOException. */
    public void call(String soapAction, SoapEnvelope envelope) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
        connection.setRequestProperty("SOAPAction", soapAction);
        OutputStream out = connection.getOutputStream();
        out.write(((SoapSerializationEnvelope) envelope).write().getBytes("UTF-8"));
        out.close();
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        byte[] reply = readAll(in);
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Element body = first(factory.newDocumentBuilder().parse(new ByteArrayInputStream(reply))
                    .getDocumentElement(), "Body");
            Element answer = first(body, null);
            if ("Fault".equals(answer.getLocalName())) {
                envelope.bodyIn = new SoapFault(text(first(answer, "faultcode")), text(first(answer, "faultstring")));
            } else {
                // bodyIn becomes a plain String of the first child element's text in this stub,
                // whereas ksoap2 parses the reply body into a SoapObject.
                envelope.bodyIn = text(first(answer, null));
            }
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("unreadable SOAP reply", e);
        }
    }

    /** The first child element of the given local name (any, when null). */
    static Element first(Element parent, String localName) {
        NodeList children = parent.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child instanceof Element && (localName == null || localName.equals(child.getLocalName()))) {
                return (Element) child;
            }
        }
        return null;
    }

    static String text(Element element) {
        return element == null ? "" : element.getTextContent();
    }

    static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
