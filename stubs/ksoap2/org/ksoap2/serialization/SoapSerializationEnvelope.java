// Stands in for ksoap2's org.ksoap2.serialization.SoapSerializationEnvelope: writes the output SoapObject
// as a SOAP 1.1 rpc/encoded request and reads the reply's return value (array -> Vector, struct ->
// SoapObject, scalar -> String, nil -> null; a Fault -> SoapFault from getResponse()).
package org.ksoap2.serialization;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Vector;
import javax.xml.parsers.DocumentBuilderFactory;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SoapSerializationEnvelope extends SoapEnvelope {
    boolean base64;
    private SoapObject out;
    private Object response;
    private SoapFault fault;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(SoapObject out) {
        this.out = out;
    }

    public Object getResponse() throws SoapFault {
        if (fault != null) throw fault;
        return response;
    }

    @Override
    public byte[] write() throws IOException {
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><soapenv:Envelope"
                + " xmlns:soapenv=\"" + ENV + "\" xmlns:enc=\"" + ENC + "\" xmlns:xsi=\"" + XSI
                + "\" xmlns:xsd=\"" + XSD + "\"><soapenv:Body><op:" + out.name + " xmlns:op=\"" + out.namespace
                + "\" soapenv:encodingStyle=\"" + ENC + "\">");
        for (int i = 0; i < out.names.size(); i++) {
            String n = out.names.get(i);
            Object v = out.values.get(i);
            String type = v instanceof String ? "string" : v instanceof Integer ? "int" : v instanceof Long ? "long"
                    : v instanceof Boolean ? "boolean" : v instanceof byte[] && base64 ? "base64Binary" : null;
            if (v == null) {
                b.append('<').append(n).append(" xsi:nil=\"true\"/>");
            } else if (type == null) {
                throw new IOException("Cannot serialize " + n + ": " + v.getClass().getName());
            } else {
                String text = v instanceof byte[] ? Base64.getEncoder().encodeToString((byte[]) v) : v.toString();
                b.append('<').append(n).append(" xsi:type=\"xsd:").append(type).append("\">")
                        .append(text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"))
                        .append("</").append(n).append('>');
            }
        }
        return b.append("</op:").append(out.name).append("></soapenv:Body></soapenv:Envelope>").toString()
                .getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public void read(InputStream in) throws IOException {
        Element body;
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            body = (Element) f.newDocumentBuilder().parse(in).getElementsByTagNameNS(ENV, "Body").item(0);
        } catch (Exception e) {
            throw new IOException("Unreadable SOAP reply: " + e.getMessage(), e);
        }
        if (body == null) throw new IOException("SOAP reply without Body");
        List<Element> r = children(body);
        response = null;
        fault = null;
        if (r.isEmpty()) return;
        Element e = r.get(0);
        if (ENV.equals(e.getNamespaceURI()) && "Fault".equals(e.getLocalName())) {
            SoapObject o = (SoapObject) value(e);
            fault = new SoapFault(String.valueOf(o.getProperty("faultcode")), String.valueOf(o.getProperty("faultstring")));
        } else {
            List<Element> ret = children(e);
            response = ret.isEmpty() ? null : value(ret.get(0));
        }
    }

    private static Object value(Element e) {
        if ("true".equals(e.getAttributeNS(XSI, "nil"))) return null;
        List<Element> kids = children(e);
        if (e.hasAttributeNS(ENC, "arrayType")) {
            Vector<Object> v = new Vector<>();
            for (Element k : kids) v.add(value(k));
            return v;
        }
        // Text-only elements come back as String whatever their xsi:type in this stub. ksoap2 maps
        // xsd:int, xsd:long and xsd:boolean to Integer, Long and Boolean, and gives untyped text
        // as SoapPrimitive.
        if (kids.isEmpty()) return e.getTextContent();
        SoapObject o = new SoapObject(e.getNamespaceURI(), e.getLocalName());
        for (Element k : kids) o.addProperty(k.getLocalName(), value(k));
        return o;
    }

    private static List<Element> children(Element e) {
        List<Element> l = new ArrayList<>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element) l.add((Element) n);
        return l;
    }
}
