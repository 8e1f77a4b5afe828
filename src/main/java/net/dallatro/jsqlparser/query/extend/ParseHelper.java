package net.dallatro.jsqlparser.query.extend;

import com.vellelia.yes.mid.mysqls.processselect.ParsedSqlUtil;
import com.vellelia.yes.mid.mysqls.sql.SelectSqlInfo;
import com.vellelia.yes.mid.mysqls.sql.SelectSqlInfoImpl;

import java.sql.SQLException;

import net.dallatro.jsqlparser.query.source.AbstractQuerySource;
import net.dallatro.jsqlparser.query.source.RootSource;
import net.dallatro.jsqlparser.query.util.SourceBindUtil;
import net.dallatro.jsqlparser.statement.select.PlainSelect;
import net.dallatro.jsqlparser.statement.select.Select;

/**
 * Entry of the project code into the parsed-tree helpers: the shared ParsedSqlUtil, the
 * SelectSqlInfo of a parsed SELECT, and the (re)binding of query sources.
 */
public class ParseHelper {
	private static final ParsedSqlUtil parsedSqlUtil = new ParsedSqlUtilImpl();

	public static ParsedSqlUtil getParsedSqlUtil() {
		return parsedSqlUtil;
	}

	public static SelectSqlInfo createSelectInfo(String sql, Select select) {
		return new SelectSqlInfoImpl(sql, select);
	}

	/**
	 * Binds every element of the statement to its query source afresh.
	 */
	public static RootSource rebindRootSource(Select select) {
		try {
			return SourceBindUtil.rebindRootSource(select);
		} catch (SQLException e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	/**
	 * Binds a nested select on its own, with a PlainSource as root.
	 */
	public static AbstractQuerySource<?> rebindRootSource(PlainSelect plainSelect) {
		try {
			return SourceBindUtil.rebindNormalSource(plainSelect);
		} catch (SQLException e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}
}
