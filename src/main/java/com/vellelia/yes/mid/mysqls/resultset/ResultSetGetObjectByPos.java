package com.vellelia.yes.mid.mysqls.resultset;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A result set whose rows can be read by 1-based position without moving the cursor, and which
 * may carry trailing helper columns that callers must not see.
 */
public interface ResultSetGetObjectByPos extends ResultSet {

	Object getObject(int pos, int columnIndex) throws SQLException;

	Object getObject(int pos, String columnLabel) throws SQLException;

	void setHiddenColumnCount(int hiddenColumnCount);

	int getHiddenColumnCount();
}
