// Stand-in for ksoap2's org.ksoap2.serialization.SoapSerializationEnvelope (the SOAP client
// library, not served by any registry here): writes one SoapObject as the Body's method element
// and keeps the response element's first child text.
package org.ksoap2.serialization;

import java.io.IOException;

import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class SoapSerializationEnvelope extends SoapEnvelope {
	private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
	/** Puts the parameters in the method's namespace, as an ASP.NET asmx service expects. */
	public boolean dotNet;
	private SoapObject bodyOut;
	private String response;

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	public void setOutputSoapObject(SoapObject soapObject) {
		bodyOut = soapObject;
	}

	/** The text of the response element's first child; null when there is none or it is nil. */
	public Object getResponse() {
		return response;
	}

	@Override
	protected void writeBody(XmlSerializer xs) throws IOException {
		if (bodyOut == null) return;
		String ns = bodyOut.namespace;
		xs.setPrefix(dotNet ? "" : "n0", ns);
		xs.startTag(ns, bodyOut.name);
		for (int i = 0; i < bodyOut.names.size(); i++) {
			String pns = dotNet ? ns : "";
			Object value = bodyOut.values.get(i);
			xs.startTag(pns, bodyOut.names.get(i));
			if (value != null) xs.text(value.toString());
			xs.endTag(pns, bodyOut.names.get(i));
		}
		xs.endTag(ns, bodyOut.name);
	}

	@Override
	protected void parseBody(XmlPullParser xp) throws IOException, XmlPullParserException {
		response = null;
		if (xp.getEventType() != XmlPullParser.START_TAG || xp.nextTag() != XmlPullParser.START_TAG)
			return;
		boolean nil = "true".equals(xp.getAttributeValue(XSI, "nil"));
		String text = xp.nextText();
		response = nil ? null : text;
	}
}
