/*
 * Thrown when a record looked up by id does not exist.
 */
package eelk.koguja.lib.model;

public class ObjectNotFound extends Exception {
	private static final long serialVersionUID = 1L;

	public ObjectNotFound(int id) {
		super("Object not found: " + id);
	}
}
