package com.cms.util;

import java.util.regex.Pattern;

public class IPUtil {
	private static final String OCTET = "(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)";
	private static final Pattern IP = Pattern.compile("(" + OCTET + "\\.){3}" + OCTET);

	/** True for a dotted IPv4 address such as 192.168.1.10. */
	public static boolean matchIpForRegex(String ip) {
		return ip != null && IP.matcher(ip).matches();
	}
}
