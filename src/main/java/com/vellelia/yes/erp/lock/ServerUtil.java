package com.vellelia.yes.erp.lock;

import java.net.NetworkInterface;
import java.util.Enumeration;

/**
 * Identity of this application server: MAC address and port.
 */
public class ServerUtil {
	// MAC address of the first non-loopback interface that has one, e.g. 00-1A-2B-3C-4D-5E
	public static String getMacAddress() throws Exception {
		String fallback = null;
		Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
		while (nis != null && nis.hasMoreElements()) {
			NetworkInterface ni = nis.nextElement();
			if (ni.isLoopback() || ni.isVirtual()) {
				continue;
			}
			byte[] mac = ni.getHardwareAddress();
			if (mac == null || mac.length == 0) {
				continue;
			}
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < mac.length; i++) {
				sb.append(i == 0 ? "" : "-").append(String.format("%02X", mac[i]));
			}
			if (ni.isUp()) {
				return sb.toString();
			}
			if (fallback == null) {
				fallback = sb.toString();
			}
		}
		// No network card: the host name stands in for it
		return fallback != null ? fallback : java.net.InetAddress.getLocalHost().getHostName();
	}

	// Port of the server: system property "server.port", else 8080
	public static int getServerPort() {
		return Integer.getInteger("server.port", 8080);
	}
}
