/*
 * Maps a parsed SQL element to the query-source node that models it. Subselects, subjoins and
 * tables go through their classes' newInstance methods, while plain selects and unions use
 * constructors. Any other element raises SQLException. PlainSource and RootSource call back into
 * this factory for their children, so one call can build a whole subtree.
 */
package net.dallatro.jsqlparser.query.source;

import java.sql.SQLException;

import net.dallatro.jsqlparser.base.ISqlElement;
import net.dallatro.jsqlparser.schema.Table;
import net.dallatro.jsqlparser.statement.select.PlainSelect;
import net.dallatro.jsqlparser.statement.select.SubJoin;
import net.dallatro.jsqlparser.statement.select.SubSelect;
import net.dallatro.jsqlparser.statement.select.Union;

public class QuerySourceFactory {

    public static AbstractQuerySource<?> create(ISqlElement sqlItem) throws SQLException {
	if (sqlItem instanceof SubSelect) {
	    return SubSelectSource.newInstance((SubSelect) sqlItem);
	} else if (sqlItem instanceof SubJoin) {
	    return SubJoinSource.newInstance((SubJoin) sqlItem);
	} else if (sqlItem instanceof Table) {
	    return TableSource.newInstance((Table) sqlItem);
	} else if (sqlItem instanceof PlainSelect) {
	    return new PlainSource((PlainSelect) sqlItem);
	} else if (sqlItem instanceof Union) {
	    return new UnionSource((Union) sqlItem);
	}

	throw new SQLException("Sqlitem unsupport to create query block:" + sqlItem.toString());
    }
}
