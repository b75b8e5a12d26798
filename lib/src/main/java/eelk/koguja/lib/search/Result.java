/*
 * One row of a search result, known by its id.
 */
package eelk.koguja.lib.search;

import java.sql.ResultSet;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class Result {
	private int id;

	public Result() {
	}

	/** Subclasses read the row's columns themselves. */
	public Result(ResultSet rs) {
	}
}
