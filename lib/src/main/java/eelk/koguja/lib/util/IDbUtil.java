/*
 * Database access levels; the order is the level the database stores (0 read).
 */
package eelk.koguja.lib.util;

public interface IDbUtil {
	enum Permission {
		Read
	}
}
