// Stand-in for ksoap2's org.ksoap2.SoapEnvelope (the SOAP client library, not served by any
// registry here): a SOAP 1.1 envelope that HttpTransportSE writes and reads.
package org.ksoap2;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class SoapEnvelope {
	public static final int VER11 = 110;
	/** The SOAP 1.1 envelope namespace. */
	public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

	public SoapEnvelope(int version) {
	}

	/** Writes Envelope and Body around writeBody's content. */
	public void write(XmlSerializer xs) throws IOException {
		xs.startDocument("utf-8", null);
		xs.setPrefix("soap", ENV);
		xs.startTag(ENV, "Envelope");
		xs.startTag(ENV, "Body");
		writeBody(xs);
		xs.endTag(ENV, "Body");
		xs.endTag(ENV, "Envelope");
		xs.endDocument();
	}

	/**
	 * Reads a namespace-aware parser up to the Body and hands it to parseBody on the Body's first
	 * child (or on the Body's end tag when it is empty). A Fault throws an IOException carrying
	 * its faultstring.
	 */
	public void parse(XmlPullParser xp) throws IOException, XmlPullParserException {
		xp.nextTag();
		xp.require(XmlPullParser.START_TAG, ENV, "Envelope");
		while (xp.nextTag() == XmlPullParser.START_TAG && !"Body".equals(xp.getName()))
			skip(xp); // a Header
		xp.require(XmlPullParser.START_TAG, ENV, "Body");
		if (xp.nextTag() == XmlPullParser.START_TAG && "Fault".equals(xp.getName())) {
			String code = null, text = null;
			while (xp.nextTag() == XmlPullParser.START_TAG) {
				if ("faultcode".equals(xp.getName())) code = xp.nextText();
				else if ("faultstring".equals(xp.getName())) text = xp.nextText();
				else skip(xp);
			}
			throw new IOException("SOAP fault " + code + ": " + text);
		}
		parseBody(xp);
	}

	protected void writeBody(XmlSerializer xs) throws IOException {
	}

	protected void parseBody(XmlPullParser xp) throws IOException, XmlPullParserException {
	}

	/** Moves from a start tag to its matching end tag. */
	protected static void skip(XmlPullParser xp) throws IOException, XmlPullParserException {
		for (int depth = 1; depth > 0;) {
			int e = xp.next();
			if (e == XmlPullParser.START_TAG) depth++;
			else if (e == XmlPullParser.END_TAG) depth--;
			else if (e == XmlPullParser.END_DOCUMENT) throw new XmlPullParserException("unexpected end");
		}
	}
}
