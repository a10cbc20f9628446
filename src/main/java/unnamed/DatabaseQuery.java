/*
 * Runs one prepared SQL statement against a Database passed in as a plain Object, binds the
 * argument list as text parameters and collects every result row into a list. The mode fixed at
 * construction decides the shape of each row. The statement is closed in a finally block, whether
 * stepping finishes or throws.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public final class DatabaseQuery implements Executable {
	public final int mode;
	public final String sql;
	/**
	 * Kept by reference as given. When present it is read as a list of strings, one per
	 * placeholder in order.
	 */
	public final List args;

	public DatabaseQuery(int mode, String sql, List args) {
		this.mode = mode;
		this.sql = sql;
		this.args = args;
	}

	@Override
	public final Object execute(Object db) {
		// Mode 0 returns column 0 of each row as text. Any other mode maps each row to a LocationReferenceRow
		// from twelve columns in fixed order.
		return switch (mode) {
		case 0 -> {
			SqlStatement stmt = ((Database) db).prepare(sql);
			try {
				// With no argument list, only the first placeholder is bound, and it is bound to
				// NULL.
				if (args == null) stmt.bindNull(1);
				else {
					// Placeholders are 1-based, so list element 0 fills placeholder 1. A null
					// element binds NULL rather than text.
					int i = 1;
					for (String a : (List<String>) args) {
						if (a == null) stmt.bindNull(i);
						else stmt.bindText(i, a);
						i++;
					}
				}
				List out = new ArrayList();
				while (stmt.step()) {
					out.add(stmt.isNull(0) ? null : stmt.getText(0));
				}
				yield out;
			} finally {
				stmt.close();
			}
		}
		default -> {
			SqlStatement stmt = ((Database) db).prepare(sql);
			try {
				if (args == null) stmt.bindNull(1);
				else {
					int i = 1;
					for (String a : (List<String>) args) {
						if (a == null) stmt.bindNull(i);
						else stmt.bindText(i, a);
						i++;
					}
				}
				List out = new ArrayList();
				while (stmt.step()) {
					String callsign = stmt.isNull(0) ? null : stmt.getText(0);
					String name = stmt.isNull(1) ? null : stmt.getText(1);
					String qth = stmt.isNull(2) ? null : stmt.getText(2);
					String address = stmt.isNull(3) ? null : stmt.getText(3);
					// Latitude, longitude and log count are read with no null check, so a NULL in
					// those columns yields whatever getDouble or getLong returns for NULL.
					double lat = stmt.getDouble(4);
					double lon = stmt.getDouble(5);
					String qslInfo = stmt.isNull(6) ? null : stmt.getText(6);
					String qslVia = stmt.isNull(7) ? null : stmt.getText(7);
					String locator = stmt.isNull(8) ? null : stmt.getText(8);
					String note = stmt.isNull(9) ? null : stmt.getText(9);
					String path = stmt.isNull(10) ? null : stmt.getText(10);
					long logCount = stmt.getLong(11);
					out.add(new LocationReferenceRow(callsign, name, qth, address, lat, lon, qslInfo, qslVia,
							locator, note, path, logCount)
					);
				}
				yield out;
			} finally {
				stmt.close();
			}
		}
		};
	}
}
