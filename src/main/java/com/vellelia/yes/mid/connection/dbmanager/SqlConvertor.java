package com.vellelia.yes.mid.connection.dbmanager;

import net.dallatro.jsqlparser.util.deparser.StatementDeParser;

/**
 * Writes a statement back as SQL for one database type; the dialect rewrites come from the
 * select and expression deparsers the caller sets.
 */
public class SqlConvertor extends StatementDeParser {
	protected final int dbType;

	public SqlConvertor(StringBuffer sb, int dbType) {
		super(sb);
		this.dbType = dbType;
	}

	public int getDBType() {
		return dbType;
	}
}
