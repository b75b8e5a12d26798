/*
 * Kinds of service failure.
 */
package eelk.koguja.lib.service;

public enum ServiceErrorType {
	NOT_FOUND, INFRASTRUCTURE
}
