package com.vellelia.yes.mid.base;

/**
 * Server settings. The deploy mode comes from the system property "server.deploy" (blank: all).
 */
public class ServerSetting {
	private static final ServerSetting INSTANCE = new ServerSetting();

	private ServerSetting() {
	}

	public static ServerSetting getInstance() {
		return INSTANCE;
	}

	public String getDeploy() {
		return System.getProperty("server.deploy", "");
	}
}
