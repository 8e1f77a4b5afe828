/*
 * Holds the optional ON item list of DISTINCT. It prints plain DISTINCT when that list is null or
 * empty, and a traversal visits only the ON items.
 */
package net.dallatro.jsqlparser.statement.select;

import java.util.List;

import net.dallatro.jsqlparser.base.AbstractSqlElement;
import net.dallatro.jsqlparser.base.IElementVisitor;

/** DISTINCT [ON (items)]; its presence on a select means DISTINCT. */
@SuppressWarnings("rawtypes")
public class Distinct extends AbstractSqlElement {

	private List onSelectItems;

	public List getOnSelectItems() {
		return onSelectItems;
	}

	public void setOnSelectItems(List list) {
		onSelectItems = list;
	}

	@Override
	public String toString() {
		String sql = "DISTINCT";
		if (onSelectItems != null && !onSelectItems.isEmpty())
			sql += " ON " + PlainSelect.getStringList(onSelectItems, true, true);
		return sql;
	}

	@Override
	public void traversalChildren(IElementVisitor visitor) {
		PlainSelect.traversalList(onSelectItems, visitor);
	}
}
