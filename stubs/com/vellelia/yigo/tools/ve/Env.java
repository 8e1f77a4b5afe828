// Stands in for the host platform: the request environment (locale).
package com.vellelia.yigo.tools.ve;

public class Env {
	private final String locale;

	public Env(String locale) {
		this.locale = locale;
	}

	public String getLocale() {
		return locale;
	}
}
