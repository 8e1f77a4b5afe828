/*
 * Singleton that forwards info, debug and error messages to one slf4j logger named after this
 * class.
 */
package com.vellelia.yes.common.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Server log, a thin wrapper over slf4j.
 */
public class LogSvr {
	private static final LogSvr instance = new LogSvr();
	private final Logger logger = LoggerFactory.getLogger(LogSvr.class);

	public static LogSvr getInstance() {
		return instance;
	}

	public void info(String message) {
		logger.info(message);
	}

	public void debug(String message) {
		logger.debug(message);
	}

	/**
	 * The throwable goes to slf4j as its own argument, so its stack trace is logged with the
	 * message.
	 */
	public void error(String message, Throwable e) {
		logger.error(message, e);
	}
}
