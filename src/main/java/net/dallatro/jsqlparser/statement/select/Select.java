/*
 * Wraps the top-level select body of a SELECT statement together with a FOR UPDATE flag and an
 * alias-to-table map. Printing and traversal delegate to the body, and the map is only read by
 * getTableNameByAlias.
 */
package net.dallatro.jsqlparser.statement.select;

import java.util.Map;

import net.dallatro.jsqlparser.base.AbstractSqlElement;
import net.dallatro.jsqlparser.base.IElementVisitor;
import net.dallatro.jsqlparser.schema.Table;
import net.dallatro.jsqlparser.statement.Statement;
import net.dallatro.jsqlparser.statement.StatementVisitor;

/** A SELECT statement; prints its body (and FOR UPDATE). tableAliasToName is neither printed nor parsed. */
public class Select extends AbstractSqlElement implements Statement {

	private SelectBody selectBody;
	/**
	 * Values may be Table nodes or plain strings; getTableNameByAlias accepts both.
	 */
	private Map<String, ?> tableAliasToName;
	private boolean forUpdate;

	@Override
	public void accept(StatementVisitor statementVisitor) {
		statementVisitor.visit(this);
	}

	public SelectBody getSelectBody() {
		return selectBody;
	}

	public void setSelectBody(SelectBody body) {
		selectBody = body;
	}

	public boolean isForUpdate() {
		return forUpdate;
	}

	public void setForUpdate(boolean forUpdate) {
		this.forUpdate = forUpdate;
	}

	public Map<String, ?> getTableAliasToName() {
		return tableAliasToName;
	}

	public void setTableAliasToName(Map<String, ?> tableAliasToName) {
		this.tableAliasToName = tableAliasToName;
	}

	/** The table name for an alias (case-insensitive) from tableAliasToName; null when unknown. */
	public String getTableNameByAlias(String alias) {
		if (tableAliasToName == null || alias == null)
			return null;
		// The exact key is tried first; only on a miss is the map scanned, taking the first key
		// that matches ignoring case in the map's iteration order.
		Object value = tableAliasToName.get(alias);
		if (value == null) {
			for (Map.Entry<String, ?> e : tableAliasToName.entrySet()) {
				if (alias.equalsIgnoreCase(e.getKey())) {
					value = e.getValue();
					break;
				}
			}
		}
		// A value that is neither a Table nor a String yields null, just like an unknown alias.
		if (value instanceof Table)
			return ((Table) value).getName();
		if (value instanceof String)
			return (String) value;
		return null;
	}

	@Override
	public String toString() {
		// A null body prints as null rather than throwing, with or without FOR UPDATE.
		return forUpdate ? selectBody + " FOR UPDATE" : String.valueOf(selectBody);
	}

	@Override
	public void traversalChildren(IElementVisitor visitor) {
		// forUpdate and the alias map are not visited.
		if (selectBody != null)
			selectBody.traversal(visitor);
	}
}
