/*
 * A congregation; its text is its name.
 */
package eelk.koguja.lib.model;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class DomCongregation {
	private int id;
	private String name;

	public DomCongregation(int id, String name) {
		this.id = id;
		this.name = name;
	}

	/**
	 * The name is the text, and it is null for a congregation made without one.
	 */
	@Override
	public String toString() {
		return name;
	}
}
