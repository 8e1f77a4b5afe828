package com.vellelia.yes.mid.util;

import java.io.InputStream;

/**
 * Opens settings files from the class path.
 */
public class PropertyUtil {
	// The named settings file, or null when it does not exist
	public static InputStream readProperties(String fileName) {
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		InputStream in = loader == null ? null : loader.getResourceAsStream(fileName);
		if (in == null) {
			in = PropertyUtil.class.getClassLoader().getResourceAsStream(fileName);
		}
		return in;
	}
}
