/*
 * Reports an exception in the library: logs the message, with its arguments put in, and the
 * exception.
 */
package eelk.koguja.lib.util;

import java.text.MessageFormat;

import org.apache.logging.log4j.Logger;

public class iExceptionHandler {
	/**
	 * The parent is the window that would show the message; the library has none and passes null.
	 */
	public static void handleException(Exception e, Logger logger, Object parent, String message, Object... args) {
		logger.error(MessageFormat.format(message, args), e);
	}
}
