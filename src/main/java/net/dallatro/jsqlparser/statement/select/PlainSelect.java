/*
 * Models a single SELECT query block as clause fields, each null when absent, and turns them back
 * into SQL in a fixed clause order. The same order drives traversalChildren, so a visitor meets
 * distinct, top, select items, from item, joins, where, group by, having, order by and limit as
 * they are printed. The static list helpers print and walk raw lists, and Union uses them too. The
 * noSplit flag and the assist-column flag on items are never printed.
 */
package net.dallatro.jsqlparser.statement.select;

import java.util.ArrayList;
import java.util.List;

import net.dallatro.jsqlparser.base.AbstractSqlElement;
import net.dallatro.jsqlparser.base.IElementVisitor;
import net.dallatro.jsqlparser.base.ISqlElement;
import net.dallatro.jsqlparser.expression.Expression;
import net.dallatro.jsqlparser.schema.Table;

/**
 * One SELECT. Absent clauses are null; the lists are the live lists the parser made (raw, mutable).
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class PlainSelect extends AbstractSqlElement implements SelectBody {

	private Distinct distinct;
	private Top top;
	// Raw list whose elements are printed through their toString; only SelectExpressionItem
	// entries can count as assist columns.
	private List selectItems;
	private FromItem fromItem;
	// Every element is cast to Join, both when printing and in hasInAllTable.
	private List joins;
	private Expression where;
	// Elements must be ISqlElement, since traversalList casts each one.
	private List groupByColumnReferences;
	private Expression having;
	// Elements must be ISqlElement for traversalList, and are printed by orderByToString.
	private List orderByElements;
	private Limit limit;
	private String forXmlPath;
	// Not printed: keeps the splitter from flattening this select.
	private boolean noSplit = false;

	@Override
	public void accept(SelectVisitor selectVisitor) {
		selectVisitor.visit(this);
	}

	public Distinct getDistinct() {
		return distinct;
	}

	public void setDistinct(Distinct distinct) {
		this.distinct = distinct;
	}

	public Top getTop() {
		return top;
	}

	public void setTop(Top top) {
		this.top = top;
	}

	public List getSelectItems() {
		return selectItems;
	}

	public void setSelectItems(List list) {
		selectItems = list;
	}

	public FromItem getFromItem() {
		return fromItem;
	}

	public void setFromItem(FromItem item) {
		fromItem = item;
	}

	public List getJoins() {
		return joins;
	}

	public void setJoins(List list) {
		joins = list;
	}

	public Expression getWhere() {
		return where;
	}

	public void setWhere(Expression where) {
		this.where = where;
	}

	public List getGroupByColumnReferences() {
		return groupByColumnReferences;
	}

	public void setGroupByColumnReferences(List list) {
		groupByColumnReferences = list;
	}

	public Expression getHaving() {
		return having;
	}

	public void setHaving(Expression expression) {
		having = expression;
	}

	public List getOrderByElements() {
		return orderByElements;
	}

	public void setOrderByElements(List orderByElements) {
		this.orderByElements = orderByElements;
	}

	public Limit getLimit() {
		return limit;
	}

	public void setLimit(Limit limit) {
		this.limit = limit;
	}

	/** The argument of a trailing FOR XML PATH(...) as written, e.g. '' ; null when absent. */
	public String getForXmlPath() {
		return forXmlPath;
	}

	public void setForXmlPath(String forXmlPath) {
		this.forXmlPath = forXmlPath;
	}

	public boolean isNoSplit() {
		return noSplit;
	}

	public void setNoSplit(boolean noSplit) {
		this.noSplit = noSplit;
	}

	/** The helper columns the splitter appended, in select-list order. */
	public List<SelectExpressionItem> getAssistCols() {
		// A new list is built on each call, so changing it does not touch selectItems.
		List<SelectExpressionItem> list = new ArrayList<SelectExpressionItem>();
		if (selectItems != null) {
			for (Object item : selectItems) {
				if (item instanceof SelectExpressionItem && ((SelectExpressionItem) item).isAssistCol())
					list.add((SelectExpressionItem) item);
			}
		}
		return list;
	}

	public boolean hasAssistCol() {
		// Builds the full assist-column list just to test whether it is empty.
		return !getAssistCols().isEmpty();
	}

	/** Whether the from item or a joined item is one of inTables (same node, else same name and alias). */
	public boolean hasInAllTable(List<Table> inTables) {
		// A null or empty inTables never matches.
		if (inTables == null || inTables.isEmpty())
			return false;
		// Only the from item and the right item of each join are checked; tables nested inside
		// sub-joins or sub-selects are not reached.
		List<FromItem> items = new ArrayList<FromItem>();
		if (fromItem != null)
			items.add(fromItem);
		if (joins != null) {
			for (Object join : joins)
				items.add(((Join) join).getRightItem());
		}
		for (FromItem item : items) {
			// Sub-selects and sub-joins are skipped because only Table items carry a name to
			// compare.
			if (!(item instanceof Table))
				continue;
			Table table = (Table) item;
			for (Table in : inTables) {
				// Example: an in-table ORDERS with no alias matches a from item orders with no
				// alias, but not orders o, since name and alias must both agree.
				if (in == table || (eq(in.getName(), table.getName()) && eq(in.getAlias(), table.getAlias())))
					return true;
			}
		}
		return false;
	}

	private static boolean eq(String a, String b) {
		// Case-insensitive; two nulls count as equal, and a null against a non-null does not.
		return a == null ? b == null : a.equalsIgnoreCase(b);
	}

	@Override
	public String toString() {
		return toString(true);
	}

	public String toStringWithoutLimit() {
		return toString(false);
	}

	// Example: top TOP 5, items a and b, from t and where x = 1 give "SELECT TOP 5 a, b FROM t
	// WHERE x = 1".
	private String toString(boolean withLimit) {
		StringBuilder sql = new StringBuilder("SELECT ");
		if (distinct != null)
			sql.append(distinct).append(' ');
		if (top != null)
			sql.append(top).append(' ');
		// Null or empty select items print nothing here, so "SELECT " runs straight into the next
		// clause.
		sql.append(getStringList(selectItems));
		if (fromItem != null)
			sql.append(" FROM ").append(fromItem);
		if (joins != null) {
			for (Object obj : joins) {
				Join join = (Join) obj;
				// A simple join is the comma form and gets ", "; any other join gets a single
				// space and relies on its own text for the rest.
				sql.append(join.isSimple() ? ", " : " ").append(join);
			}
		}
		if (where != null)
			sql.append(" WHERE ").append(where);
		// getFormatedList supplies the leading space and keyword, or nothing at all when the list
		// is null or empty.
		sql.append(getFormatedList(groupByColumnReferences, "GROUP BY"));
		if (having != null)
			sql.append(" HAVING ").append(having);
		sql.append(orderByToString(orderByElements));
		// Appended with no separator, so any leading space must come from the Limit's own text;
		// toStringWithoutLimit drops only this clause.
		if (withLimit && limit != null)
			sql.append(limit);
		// Printed even when the limit is left out.
		if (forXmlPath != null)
			sql.append(" FOR XML PATH(").append(forXmlPath).append(")");
		return sql.toString();
	}

	@Override
	public void traversalChildren(IElementVisitor visitor) {
		// Walk order matches print order; forXmlPath and noSplit are plain values and are not
		// visited.
		if (distinct != null)
			distinct.traversal(visitor);
		if (top != null)
			top.traversal(visitor);
		traversalList(selectItems, visitor);
		if (fromItem != null)
			fromItem.traversal(visitor);
		traversalList(joins, visitor);
		if (where != null)
			where.traversal(visitor);
		traversalList(groupByColumnReferences, visitor);
		if (having != null)
			having.traversal(visitor);
		traversalList(orderByElements, visitor);
		if (limit != null)
			limit.traversal(visitor);
	}

	/** Traverses each element of a raw list of ISqlElements; null list = nothing. */
	public static void traversalList(List list, IElementVisitor visitor) {
		if (list != null) {
			for (Object elem : list)
				((ISqlElement) elem).traversal(visitor);
		}
	}

	/** " ORDER BY a, b DESC" or "" when the list is null or empty. */
	public static String orderByToString(List orderByElements) {
		return getFormatedList(orderByElements, "ORDER BY");
	}

	/** " KEYWORD a, b" or "" when the list is null or empty. */
	public static String getFormatedList(List list, String expression) {
		return getFormatedList(list, expression, true, false);
	}

	public static String getFormatedList(List list, String expression, boolean useComma, boolean useBrackets) {
		String sql = getStringList(list, useComma, useBrackets);
		// Example: elements a and b with keyword GROUP BY give " GROUP BY a, b"; with a null
		// keyword they give " a, b".
		if (sql.length() > 0) {
			if (expression != null)
				sql = " " + expression + " " + sql;
			else
				sql = " " + sql;
		}
		return sql;
	}

	public static String getStringList(List list) {
		return getStringList(list, true, false);
	}

	/** toString of the elements joined by ", " (or " "), in brackets when asked; "" for null or empty. */
	public static String getStringList(List list, boolean useComma, boolean useBrackets) {
		// An empty but non-null list with brackets gives "()", while a null list gives "" even
		// with brackets.
		if (list == null || list.isEmpty())
			return useBrackets && list != null ? "()" : "";
		StringBuilder sb = new StringBuilder();
		if (useBrackets)
			sb.append('(');
		// Example: elements a and b with useComma false and useBrackets true give "(a b)".
		String comma = useComma ? ", " : " ";
		for (int i = 0; i < list.size(); i++) {
			if (i > 0)
				sb.append(comma);
			// Each element is written through its toString, so a null element prints as null.
			sb.append(list.get(i));
		}
		if (useBrackets)
			sb.append(')');
		return sb.toString();
	}
}
