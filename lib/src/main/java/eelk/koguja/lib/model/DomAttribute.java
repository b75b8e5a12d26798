/*
 * An attribute of a person; equal by id, its text is its name.
 */
package eelk.koguja.lib.model;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;

@Getter
@AllArgsConstructor
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
public class DomAttribute {
	@EqualsAndHashCode.Include
	private int id;
	private String name;

	@Override
	public String toString() {
		return name;
	}
}
