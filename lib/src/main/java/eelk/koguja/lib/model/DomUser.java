/*
 * A login user: the database role's name and the person it stands for.
 */
package eelk.koguja.lib.model;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class DomUser {
	private int id;
	private String username;
	private Integer personId;
}
