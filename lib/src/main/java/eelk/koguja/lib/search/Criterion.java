/*
 * One search criterion: an internal key, the label a user reads, and a value; its text is
 * "label=value", or empty without a value.
 */
package eelk.koguja.lib.search;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public abstract class Criterion<T> {
	private final String key;
	private final String userName;
	private T value;

	protected Criterion(String key, String userName) {
		this.key = key;
		this.userName = userName;
	}

	@Override
	public String toString() {
		return value == null ? "" : userName + "=" + value;
	}
}
