/*
 * Static front over one Commons Logging log named after this class. Each method forwards its
 * message, and the throwable where one is given, at its level.
 */
package com.ixlevik.xml;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Logger of the XML toolkit
 */
public final class XMLLogger {
	private static final Log log = LogFactory.getLog(XMLLogger.class);

	private XMLLogger() {
	}

	public static void error(String message, Throwable t) {
		log.error(message, t);
	}

	public static void warn(String message, Throwable t) {
		log.warn(message, t);
	}

	public static void info(String message) {
		log.info(message);
	}

	public static void debug(String message, Throwable t) {
		log.debug(message, t);
	}
}
