// Stands in for the host platform: the request environment (locale).
package com.vellelia.yigo.tools.ve;

public class Env {
	private String locale;

	public Env(String locale) {
		this.locale = locale;
	}

	public String getLocale() {
		return locale;
	}

	public void setLocale(String locale) {
		this.locale = locale;
	}
}
