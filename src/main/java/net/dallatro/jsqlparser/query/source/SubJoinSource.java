/*
 * Represents a parenthesized join used as a FROM item. The join and its alias go to the parent
 * class, and buildSubSource turns the join's left item and its single right item into child
 * sources through QuerySourceFactory. The ON expression is kept as a join condition owned by this
 * sub-join.
 */
package net.dallatro.jsqlparser.query.source;

import com.vellelia.yes.mid.mysqls.sql.Field;

import java.sql.SQLException;
import java.util.List;

import net.dallatro.jsqlparser.base.AbstractSqlElement;
import net.dallatro.jsqlparser.query.source.part.QueryJoinOn;
import net.dallatro.jsqlparser.statement.select.Join;
import net.dallatro.jsqlparser.statement.select.SubJoin;

public class SubJoinSource extends AbstractQuerySource<SubJoin> {

	public SubJoinSource(SubJoin item) throws SQLException {
		super(item, item.getAlias());
	}

	public static SubJoinSource newInstance(SubJoin item) throws SQLException {
		return new SubJoinSource(item);
	}

	@Override
	protected void buildSubSource(SubJoin item) throws SQLException {
		AbstractQuerySource<?> subLeftSource = QuerySourceFactory.create(item
				.getLeft());
		addFromSource(subLeftSource);

		Join join = item.getJoin();
		AbstractQuerySource<?> subRightSource = QuerySourceFactory
				.create(join.getRightItem());
		addFromSource(subRightSource);

		addJoinOn(new QueryJoinOn(join.getOnExpression(), this));
	}

	@Override
	public boolean isResultColumn(String columnName) {
		return false;
	}

	@Override
	public Field getField(String columnName) throws SQLException {
		return null;
	}

	@Override
	public List<Field> getAllFields() throws Throwable {
		return null;
	}

	@Override
	public List<Field> getResultFields() throws Throwable {
		return null;
	}

	@Override
	public AbstractSqlElement getResultItem(String columnName, String tableAlias) {
		return null;
	}

	@Override
	public AbstractSqlElement getResultItemInSubSources(String columnName) {
		return null;
	}

}
