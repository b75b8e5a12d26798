/*
 * Today's date as the database server tells it; null when it cannot be asked.
 */
package eelk.koguja.lib.util;

import eelk.koguja.lib.dao.MBaseDao;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ServerDateProvider implements DateProvider {
	private static final Logger logger = LogManager.getLogger(ServerDateProvider.class);

	@Override
	public Date getDate() {
		try {
			List<Date> dates = MBaseDao.query("SELECT current_date", rs -> rs.getDate(1));
			return dates.isEmpty() ? null : dates.get(0);
		} catch (SQLException | RuntimeException e) {
			logger.warn("Failed to read the server date", e);
			return null;
		}
	}
}
