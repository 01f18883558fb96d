// Stand-in for ksoap2's org.ksoap2.transport.HttpTransportSE (the SOAP client library, not served
// by any registry here): posts a SOAP 1.1 envelope over HTTP and reads the answer into it.
package org.ksoap2.transport;

import android.util.Xml;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class HttpTransportSE {
	private final String url;
	/** Kept for the callers that set it; it changes nothing here. */
	public boolean debug;

	public HttpTransportSE(String url) {
		this.url = url;
	}

	/**
	 * Sends the envelope to the URL and parses the answer into it. An HTTP error status or a SOAP
	 * Fault throws an IOException.
	 */
	public void call(String soapAction, SoapEnvelope envelope) throws IOException, XmlPullParserException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		XmlSerializer xs = Xml.newSerializer();
		xs.setOutput(buf, "utf-8");
		envelope.write(xs);
		xs.flush();
		byte[] request = buf.toByteArray();

		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		try {
			con.setConnectTimeout(20000);
			con.setReadTimeout(20000);
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			con.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
			con.setFixedLengthStreamingMode(request.length);
			OutputStream os = con.getOutputStream();
			os.write(request);
			os.close();

			int status = con.getResponseCode();
			InputStream in = status >= 400 ? con.getErrorStream() : con.getInputStream();
			if (in != null) {
				try {
					XmlPullParser xp = Xml.newPullParser();
					xp.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
					xp.setInput(in, null);
					envelope.parse(xp);
				} catch (XmlPullParserException e) {
					if (status == 200) throw e;
				} finally {
					in.close();
				}
			}
			if (status != 200)
				throw new IOException("HTTP " + status + " " + con.getResponseMessage() + " from " + url);
		} finally {
			con.disconnect();
		}
	}
}
