/*
 * Represents a physical table in a FROM clause and answers column questions from the table
 * metadata in DataObjects, looked up by the table's name on every call; the column map ignores key
 * case. getResultItem builds a column reference qualified by the table's alias name and binds it
 * to this table. getField and getResultFields turn metadata columns into Field objects labelled
 * with the table name. A table has no child sources, so buildSubSource adds nothing.
 */
package net.dallatro.jsqlparser.query.source;

import com.vellelia.yes.common.struct.LinkedHashMapIgnoreCase;
import com.vellelia.yes.common.util.StringUtil;
import com.vellelia.yes.mid.mysqls.group.meta.DataObjects;
import com.vellelia.yes.mid.mysqls.sql.Field;
import com.vellelia.yigo.meta.dataobject.MetaColumn;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import net.dallatro.jsqlparser.base.AbstractSqlElement;
import net.dallatro.jsqlparser.schema.Column;
import net.dallatro.jsqlparser.schema.Table;
import net.dallatro.jsqlparser.statement.select.SelectExpressionItem;

public class TableSource extends AbstractQuerySource<Table> {

	public TableSource(Table item) throws SQLException {
		super(item, item.getAliasName());
	}

	@Override
	protected void buildSubSource(Table item) throws SQLException {
	}

	@Override
	public String getAlias() {
		// A blank or null stored alias falls back to the name getAliasName reports, so the table
		// can still be matched by deepMatchSource.
		if (StringUtil.isBlankOrNull(alias)) {
			return getSqlItem().getAliasName();
		} else {
			return alias;
		}
	}

	@Override
	public AbstractSqlElement getResultItem(String columnName, String tableAlias) {
		// A qualifier rejects the column only when both it and the table's own alias are set and
		// differ. For example, qualifier "b" against a table aliased "a" returns null, while any
		// qualifier passes when the table has no alias.
		if (!StringUtil.isBlankOrStrNull(tableAlias)
				&& !StringUtil.isBlankOrNull(getSqlItem().getAlias())) {
			if (!tableAlias.equalsIgnoreCase(getSqlItem().getAlias())) {
				return null;
			}
		}
		if (isResultColumn(columnName)) {
			// The column is bound to this table, but the wrapping select item is bound to the
			// parent source, the query that reads from this table.
			Column column = new Column(new Table(null, getSqlItem()
					.getAliasName()), columnName);
			column.bindQuerySource(this);
			SelectExpressionItem item = new SelectExpressionItem(column);
			item.bindQuerySource(getParentSource());
			return item;
		}
		return null;
	}

	@Override
	public boolean isResultColumn(String columnName) {
		LinkedHashMapIgnoreCase<MetaColumn> mapColumns = getMetaColumns();
		if (mapColumns == null) {
			return false;
		} else {
			return mapColumns.containsKey(columnName);
		}
	}

	@Override
	public Field getField(String columnName) throws SQLException {
		MetaColumn metaColumn = getMetaColumn(columnName);
		// An unknown column raises SQLException naming the table, whereas isResultColumn just
		// answers false.
		if (metaColumn == null) {
			throw new SQLException(getSqlItem().getName() + " not exist column:'" + columnName + "'");
		}
		return createField(metaColumn);
	}

	@Override
	public List<Field> getAllFields() throws Throwable {
		return getResultFields();
	}

	@Override
	public List<Field> getResultFields() throws Throwable {
		ArrayList<Field> list = new ArrayList<Field>();
		LinkedHashMapIgnoreCase<MetaColumn> mapColumns = getMetaColumns();
		// A table with no metadata yields null rather than an empty list; QueryItems skips such a
		// null.
		if (mapColumns == null) {
			return null;
		}
		for (MetaColumn column : mapColumns.values()) {
			list.add(createField(column));
		}
		return list;
	}

	private Field createField(MetaColumn column) {
		String name = getSqlItem().getName();
		return new Field(name, column);
	}

	@Override
	public Field parseColumn2Field(String columnAlias, Column column)
			throws SQLException {
		return getField(column.getColumnName());
	}

	@Override
	public AbstractSqlElement getResultItemInSubSources(String columnName) {
		return getResultItem(columnName, null);
	}

	@Override
	public AbstractQuerySource<?> deepMatchSource(String tableName, String tableAlias) {

		// A non-blank alias equal to getAlias() matches first. Otherwise tableName is compared
		// with the alias name ignoring case, so tableName must not be null.
		if (!StringUtil.isBlankOrNull(tableAlias)
				&& tableAlias.equalsIgnoreCase(getAlias())) {
			return this;
		}

		if (tableName.equalsIgnoreCase(getSqlItem().getAliasName())) {
			return this;
		}
		return null;
	}

	@Override
	public boolean isTable() {
		return true;
	}

	private MetaColumn getMetaColumn(String columnKey) throws SQLException {
		LinkedHashMapIgnoreCase<MetaColumn> mapColumns = getMetaColumns();
		if (mapColumns == null) {
			return null;
		} else {
			return mapColumns.get(columnKey);
		}
	}

	private LinkedHashMapIgnoreCase<MetaColumn> getMetaColumns() {
		String tableName = getSqlItem().getName();
		try {
			return DataObjects.getInstance().getColumnsByTableName(tableName);
		} catch (Throwable e) {
			logger.error(e.getMessage(),e);
			throw new RuntimeException(e);
		}
	}

	public static TableSource newInstance(Table item) throws SQLException {
		return new TableSource(item);
	}
}
