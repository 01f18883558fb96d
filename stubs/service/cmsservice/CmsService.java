// Stand-in for the platform's web service (<server>/cms_service.asmx, SOAP 1.1, namespace
// cq-video.cn), a server that commands other machines and is not rebuilt here: it answers the
// seven methods the app's webService calls from a plain data file (cms_data.txt), checking the
// user and password on every call. JDK only.
// Run: java stubs/service/cmsservice/CmsService.java stubs/service/cms_data.txt 8080
package cmsservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.helpers.DefaultHandler;

public class CmsService {
	private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
	private static final String NS = "cq-video.cn";
	private final File dataFile;
	private final HttpServer server;
	private FileTime stamp;
	private long size = -1;
	/** Section name to its lines (header first), as read from the data file. */
	private Map<String, List<String>> tables = new HashMap<String, List<String>>();

	public static void main(String[] args) throws IOException {
		if (args.length != 2) {
			System.err.println("usage: java CmsService.java <dataFile> <port>");
			System.exit(2);
		}
		CmsService service = start(new File(args[0]), Integer.parseInt(args[1]));
		System.out.println("CmsService listening on http://127.0.0.1:" + service.getPort() + "/cms_service.asmx");
	}

	/** Serves on 127.0.0.1:port (0 = a free port) until stop(). */
	public static CmsService start(File dataFile, int port) throws IOException {
		return new CmsService(dataFile, port);
	}

	private CmsService(File dataFile, int port) throws IOException {
		this.dataFile = dataFile;
		reload(); // a missing data file fails here
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/cms_service.asmx", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		String method = "-", user = "-", outcome = "ok", body;
		int code = 200;
		try (InputStream in = ex.getRequestBody()) {
			if (!"POST".equals(ex.getRequestMethod()))
				throw new IllegalArgumentException("POST a SOAP 1.1 request");
			Element call = readCall(in);
			method = call.getLocalName();
			Map<String, String> p = new HashMap<String, String>();
			for (Node n = call.getFirstChild(); n != null; n = n.getNextSibling())
				if (n instanceof Element) p.put(n.getLocalName(), n.getTextContent());
			user = p.containsKey("_userName") ? p.get("_userName") : p.get("username");
			String pass = p.containsKey("_newPassword") ? p.get("_newPassword")
					: p.containsKey("_userPassword") ? p.get("_userPassword") : p.get("userpassword");
			String result;
			synchronized (this) {
				reload();
				String row = userRow(user, pass);
				if (row == null) outcome = "denied";
				result = answer(method, row, p);
			}
			body = "<" + method + "Response xmlns=\"" + NS + "\"><" + method + "Result>" + esc(result)
					+ "</" + method + "Result></" + method + "Response>";
		} catch (Exception e) {
			code = 500;
			if (outcome.equals("ok")) outcome = "fault: " + e.getMessage();
			body = "<soap:Fault><faultcode>soap:" + (e instanceof IOException ? "Server" : "Client")
					+ "</faultcode><faultstring>" + esc(String.valueOf(e.getMessage())) + "</faultstring></soap:Fault>";
		}
		System.err.println("CmsService " + method + " user=" + user + " " + outcome);
		byte[] out = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + ENV
				+ "\"><soap:Body>" + body + "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		ex.sendResponseHeaders(code, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	/** The Body's first element: the method call. */
	private static Element readCall(InputStream in) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		DocumentBuilder db = f.newDocumentBuilder();
		db.setErrorHandler(new DefaultHandler()); // throws on fatal errors without printing
		NodeList bodies = db.parse(in).getElementsByTagNameNS(ENV, "Body");
		for (Node n = bodies.getLength() > 0 ? bodies.item(0).getFirstChild() : null; n != null; n = n.getNextSibling())
			if (n instanceof Element) return (Element) n;
		throw new IllegalArgumentException("no method in a SOAP 1.1 Body");
	}

	/** The result text; a wrong user or password answers false to Login and a fault to the rest. */
	private String answer(String method, String userRow, Map<String, String> p) {
		if (method.equals("Login")) return String.valueOf(userRow != null);
		if (userRow == null) throw new IllegalArgumentException("Invalid user name or password");
		switch (method) {
		case "GetUserPowers": // the columns after UserName and Password
			return table("users").get(0).split(",", 3)[2] + ";" + userRow.split(",", 3)[2];
		case "GetTerminalInfo":
			return String.join(";", table("terminals"));
		case "Ver3_GetAllCarStatus":
			return String.join(";", table("status"));
		case "GetGroupInfo":
			return String.join(";", table("groups"));
		case "GetCarInfo":
			return String.join(";", table("cars"));
		case "getLastGpsIsFiles": { // the header and the rows of the licences asked
			List<String> gps = table("gps"), rows = new ArrayList<String>();
			if (gps.isEmpty()) return "";
			int col = Arrays.asList(gps.get(0).split(",")).indexOf("CarLicense");
			Set<String> asked = new HashSet<String>();
			for (String s : String.valueOf(p.get("carLicenses")).split(",")) asked.add(s.trim());
			rows.add(gps.get(0));
			for (String row : gps.subList(1, gps.size()))
				if (asked.contains(row.split(",")[col])) rows.add(row);
			return String.join(";", rows);
		}
		default:
			throw new IllegalArgumentException("Unknown method " + method);
		}
	}

	/** The users row of this user and password, or null. */
	private String userRow(String user, String pass) {
		List<String> users = table("users");
		for (String row : users.subList(Math.min(1, users.size()), users.size())) {
			String[] c = row.split(",");
			if (c.length > 1 && c[0].equals(user) && c[1].equals(pass)) return row;
		}
		return null;
	}

	private List<String> table(String name) {
		List<String> t = tables.get(name);
		return t != null ? t : new ArrayList<String>();
	}

	/** Reads the data file again when its modification time or size changed. */
	private void reload() throws IOException {
		FileTime m = Files.getLastModifiedTime(dataFile.toPath());
		long n = dataFile.length();
		if (m.equals(stamp) && n == size) return;
		Map<String, List<String>> t = new HashMap<String, List<String>>();
		List<String> cur = null;
		for (String line : Files.readAllLines(dataFile.toPath(), StandardCharsets.UTF_8)) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) continue;
			if (line.startsWith("[") && line.endsWith("]"))
				t.put(line.substring(1, line.length() - 1), cur = new ArrayList<String>());
			else if (cur != null)
				cur.add(line);
		}
		tables = t;
		stamp = m;
		size = n;
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
