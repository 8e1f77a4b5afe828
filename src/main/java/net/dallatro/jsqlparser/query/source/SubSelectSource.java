/*
 * Wraps a parenthesized subquery in the FROM clause. The subquery's alias goes to the parent
 * class, and buildSubSource turns the inner select body into one child source through
 * QuerySourceFactory.
 */
package net.dallatro.jsqlparser.query.source;

import java.sql.SQLException;

import net.dallatro.jsqlparser.statement.select.SelectBody;
import net.dallatro.jsqlparser.statement.select.SubSelect;

public class SubSelectSource extends AbstractSelectSource<SubSelect> {

	public SubSelectSource(SubSelect item) throws SQLException {
		super(item, item.getAlias());
	}

	@Override
	protected void buildSubSource(SubSelect item) throws SQLException {
		SelectBody selectBody = item.getSelectBody();
		AbstractQuerySource<?> source = QuerySourceFactory.create(selectBody);
		addFromSource(source);
	}

	public static SubSelectSource newInstance(SubSelect item) throws SQLException {
		return new SubSelectSource(item);
	}

}
