/*
 * Why a service call failed: its kind, a message and the exception behind it.
 */
package eelk.koguja.lib.service;

import lombok.Getter;

@Getter
public class ServiceError {
	private final ServiceErrorType type;
	private final String message;
	private final Throwable cause;

	public ServiceError(ServiceErrorType type, String message, Throwable cause) {
		this.type = type;
		this.message = message;
		this.cause = cause;
	}

	/** A failure of the database or the connection. */
	public static ServiceError infrastructure(String message, Throwable cause) {
		return new ServiceError(ServiceErrorType.INFRASTRUCTURE, message, cause);
	}
}
