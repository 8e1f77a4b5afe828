/*
 * Resolves the columns and expressions of a parsed select to the select items, FROM items and
 * inner selects that supply them. Column lookups first ask the query source bound to the select;
 * when that gives nothing, they fall back to name matching over the select list. FROM item lookups
 * match a qualifier against aliases and check table metadata in DBStruct for bare columns. They
 * also recurse into sub-selects and sub-joins. Methods that report where a match was found do so
 * through RefObject out-parameters, which are written only when a result is found.
 */
package net.dallatro.jsqlparser.query.extend;

import com.vellelia.yes.common.struct.HashMapIgnoreCase;
import com.vellelia.yes.common.struct.RefObject;
import com.vellelia.yes.mid.mysqls.dbstruct.DBStruct;
import com.vellelia.yes.mid.mysqls.processselect.ParsedSqlUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import net.dallatro.jsqlparser.base.ISqlElement;
import net.dallatro.jsqlparser.expression.Expression;
import net.dallatro.jsqlparser.expression.Parenthesis;
import net.dallatro.jsqlparser.expression.operators.conditional.AndExpression;
import net.dallatro.jsqlparser.expression.operators.relational.EqualsTo;
import net.dallatro.jsqlparser.query.source.AbstractQuerySource;
import net.dallatro.jsqlparser.query.util.SourceBindUtil;
import net.dallatro.jsqlparser.schema.Column;
import net.dallatro.jsqlparser.schema.Table;
import net.dallatro.jsqlparser.statement.select.AllColumns;
import net.dallatro.jsqlparser.statement.select.AllTableColumns;
import net.dallatro.jsqlparser.statement.select.FromItem;
import net.dallatro.jsqlparser.statement.select.Join;
import net.dallatro.jsqlparser.statement.select.PlainSelect;
import net.dallatro.jsqlparser.statement.select.SelectBody;
import net.dallatro.jsqlparser.statement.select.SelectExpressionItem;
import net.dallatro.jsqlparser.statement.select.SelectItem;
import net.dallatro.jsqlparser.statement.select.SubJoin;
import net.dallatro.jsqlparser.statement.select.SubSelect;
import net.dallatro.jsqlparser.statement.select.Union;

/**
 * The column and table lookups of ParsedSqlUtil, answered through the query sources bound to the
 * tree (callers rebind before use); a select that was never bound is bound on its own here.
 * Stateless, so one instance serves every thread.
 */
class ParsedSqlUtilImpl extends ParsedSqlUtil {

	/**
	 * Treats null and whitespace-only text the same, so the empty Table the parser gives an
	 * unqualified column counts as no qualifier.
	 */
	private static boolean isBlank(String s) {
		return s == null || s.trim().isEmpty();
	}

	private static String qualifier(Column column) {
		// Null when the column has no Table at all. For the parser's empty Table it is whatever
		// getAliasName gives for a null name and alias.
		return column.getTable() == null ? null : column.getTable().getAliasName();
	}

	/**
	 * Binds on demand only when the select has no source yet. A select that is already bound keeps
	 * its current source.
	 */
	private static AbstractQuerySource<?> sourceOf(PlainSelect select) {
		AbstractQuerySource<?> source = select.getQuerySource();
		if (source == null) {
			try {
				source = SourceBindUtil.rebindNormalSource(select);
			} catch (SQLException e) {
				// The SQLException from binding is rethrown unchecked because the overridden
				// lookup methods declare no checked exceptions.
				throw new RuntimeException(e.getMessage(), e);
			}
		}
		return source;
	}

	/** The FROM item and the right items of the joins, in order. */
	private static List<FromItem> fromItems(PlainSelect select) {
		List<FromItem> result = new ArrayList<FromItem>();
		if (select.getFromItem() != null)
			result.add(select.getFromItem());
		if (select.getJoins() != null) {
			// getJoins is a raw list, and each element is cast to Join.
			for (Object join : select.getJoins())
				result.add(((Join) join).getRightItem());
		}
		return result;
	}

	/**
	 * A Column is collected and not descended into. A SubSelect is skipped unless intoSubSelects
	 * is set, which keeps the columns of nested selects out of the result.
	 */
	private static List<Column> columnsOf(ISqlElement exp, boolean intoSubSelects) {
		final List<Column> columns = new ArrayList<Column>();
		if (exp != null) {
			exp.traversal(elem -> {
				if (elem instanceof Column) {
					columns.add((Column) elem);
					return false;
				}
				return intoSubSelects || !(elem instanceof SubSelect);
			});
		}
		return columns;
	}

	/**
	 * For a Column, selectItemDirect picks the item of this select's own result, while otherwise
	 * the source follows it to its final item. When the found item belongs to a source built on
	 * another PlainSelect, that select becomes the reported owner. Any other expression is matched
	 * by its printed text against each expression item, ignoring case: "a+b" finds "A+B", but text
	 * printed with a different layout does not match.
	 */
	@Override
	public SelectItem findSelectItemByColumnOrExpression(PlainSelect select, Expression exp, boolean isForChangeField, boolean selectItemDirect,
			RefObject<PlainSelect> inSelect) {
		SelectItem result = null;
		PlainSelect owner = select;
		if (exp instanceof Column) {
			Column column = (Column) exp;
			AbstractQuerySource<?> source = sourceOf(select);
			result = selectItemDirect ? (SelectItem) source.getResultItem(column) : source.getFinalSelectItem(column, isForChangeField);
			if (result == null) {
				result = findItemInSelectItems(select, column);
			} else if (result.getQuerySource() != null && result.getQuerySource().getSqlItem() instanceof PlainSelect) {
				owner = (PlainSelect) result.getQuerySource().getSqlItem();
			}
		} else if (exp != null) {
			String text = exp.toString();
			List<?> items = select.getSelectItems();
			// A null select list counts as empty, and the loop ends at the first match.
			for (int i = 0, size = items == null ? 0 : items.size(); i < size && result == null; i++) {
				Object item = items.get(i);
				if (item instanceof SelectExpressionItem && text.equalsIgnoreCase(((SelectExpressionItem) item).getExpression().toString()))
					result = (SelectItem) item;
			}
		}
		// A miss leaves the caller's inSelect value untouched.
		if (result != null && inSelect != null)
			inSelect.setValue(owner);
		return result;
	}

	/**
	 * Name match over the select list when the sources give nothing: an alias, a column of the
	 * same name (and a matching qualifier), or the t.* of the qualifier.
	 */
	private SelectItem findItemInSelectItems(PlainSelect select, Column column) {
		List<?> items = select.getSelectItems();
		String name = column.getColumnName();
		String q = qualifier(column);
		if (items == null || name == null)
			return null;
		for (Object item : items) {
			if (item instanceof SelectExpressionItem) {
				SelectExpressionItem selectItem = (SelectExpressionItem) item;
				Expression itemExp = selectItem.getExpression();
				if (selectItem.getAlias() != null) {
					// An alias is not scoped to a table, so it answers only an unqualified column:
					// "x" finds "a AS x", but "t.x" does not.
					if (isBlank(q) && isSameNameMaybeWithKeyWordEscape(selectItem.getAlias(), name))
						return selectItem;
				} else if (itemExp instanceof Column && isSameNameMaybeWithKeyWordEscape(((Column) itemExp).getColumnName(), name)) {
					String itemQ = qualifier((Column) itemExp);
					// Qualifiers are compared only when both sides have one. So "t.id" finds item
					// "id" or "t.id", but not "u.id".
					if (isBlank(q) || isBlank(itemQ) || q.equalsIgnoreCase(itemQ))
						return selectItem;
				}
			} else if (item instanceof AllTableColumns && !isBlank(q) && q.equalsIgnoreCase(((AllTableColumns) item).getTable().getAliasName())) {
				return (SelectItem) item;
			}
		}
		return null;
	}

	@Override
	public SelectItem findSelectItemByColumnName(PlainSelect select, Column column, boolean isForChangeField, boolean selectItemDirect, int nOp,
			RefObject<PlainSelect> inSelect) {
		// nOp is not used; the lookup is the same as for any expression.
		return findSelectItemByColumnOrExpression(select, column, isForChangeField, selectItemDirect, inSelect);
	}

	@Override
	public boolean isColumnInFromItem(Column column, FromItem fromItem, HashMapIgnoreCase<String> replaceTableMap) {
		// A table is checked through isColumnInTable, and a sub-join is checked through its left
		// item, then the right item of its join. A qualified column belongs to a sub-select when
		// the qualifier names the sub-select's alias. An unqualified one belongs to it when the
		// sub-select yields that column name. Any other FROM item gives false.
		if (fromItem instanceof Table)
			return isColumnInTable(column, (Table) fromItem, replaceTableMap);
		if (fromItem instanceof SubJoin) {
			SubJoin subJoin = (SubJoin) fromItem;
			return isColumnInFromItem(column, subJoin.getLeft(), replaceTableMap)
					|| (subJoin.getJoin() != null && isColumnInFromItem(column, subJoin.getJoin().getRightItem(), replaceTableMap));
		}
		if (fromItem instanceof SubSelect) {
			String q = qualifier(column);
			if (!isBlank(q)) {
				if (q.equalsIgnoreCase(fromItem.getAlias()))
					return true;
				// The qualifier may have been renamed: with the map {t1 → v}, column t1.x belongs
				// to a sub-select aliased v.
				String renamed = replaceTableMap != null ? replaceTableMap.get(q) : null;
				return renamed != null && renamed.equalsIgnoreCase(fromItem.getAlias());
			}
			return yieldsColumn(((SubSelect) fromItem).getSelectBody(), column.getColumnName());
		}
		return false;
	}

	/** True when the select (or the first branch of a union) has a result column of that name. */
	private boolean yieldsColumn(SelectBody body, String columnName) {
		// Only the first branch of a union is examined, and any other body is cast to PlainSelect.
		PlainSelect plainSelect = body instanceof Union ? (PlainSelect) ((Union) body).getPlainSelects().get(0) : (PlainSelect) body;
		List<?> items = plainSelect.getSelectItems();
		if (items == null)
			return false;
		for (Object item : items) {
			if (item instanceof SelectExpressionItem) {
				String shortName = getSelectItemShortName((SelectItem) item);
				if (shortName != null && isSameNameMaybeWithKeyWordEscape(shortName, columnName))
					return true;
			} else if (item instanceof AllColumns) {
				for (FromItem sub : fromItems(plainSelect)) {
					// For *, each FROM item is probed with an unqualified column and no rename
					// map, so a nested sub-select is searched by name.
					if (isColumnInFromItem(new Column(new Table(), columnName), sub, null))
						return true;
				}
			} else if (item instanceof AllTableColumns) {
				String alias = ((AllTableColumns) item).getTable().getAliasName();
				for (FromItem sub : fromItems(plainSelect)) {
					// For t.*, only the FROM items that fit the star's qualifier are probed.
					if (alias != null && isFitFromItem(sub, alias) && isColumnInFromItem(new Column(new Table(), columnName), sub, null))
						return true;
				}
			}
		}
		return false;
	}

	/**
	 * Uses the direct result item of this select. For * or t.*, or when an item has no short name,
	 * the column's own name is returned.
	 */
	@Override
	public String findSelectItemAliasByColumnName(PlainSelect select, Column column) {
		SelectItem item = findSelectItemByColumnOrExpression(select, column, false, true, null);
		if (item == null)
			return null;
		if (item instanceof SelectExpressionItem) {
			String name = getSelectItemShortName(item);
			return name != null ? name : column.getColumnName();
		}
		return column.getColumnName();
	}

	/**
	 * Finds the FROM item that supplies the column, then builds its source. A table gives the
	 * column qualified by the table's alias or name. A sub-select with a plain body gives its
	 * select item, followed further through a *. A sub-join gives a copy of the column. A union
	 * sub-select gives null.
	 */
	@Override
	public Object findObjectByColumn(PlainSelect select, Column column, boolean isForChangeField, RefObject<FromItem> inFromItem,
			RefObject<PlainSelect> inSelect) {
		FromItem fromItem = getTableFromItemByColumnName(select, column);
		if (fromItem == null)
			return null;
		Object result = null;
		PlainSelect owner = select;
		if (fromItem instanceof Table) {
			// E.g. FROM orders o with column x gives a Column printed as o.x, whose Table holds
			// the alias as its name and no schema.
			result = new Column(new Table(null, ((Table) fromItem).getAliasName()), column.getColumnName());
		} else if (fromItem instanceof SubSelect && ((SubSelect) fromItem).getSelectBody() instanceof PlainSelect) {
			PlainSelect sub = (PlainSelect) ((SubSelect) fromItem).getSelectBody();
			RefObject<PlainSelect> subOwner = new RefObject<PlainSelect>(null);
			// The probe is unqualified because the outer qualifier names the sub-select, not the
			// tables inside it.
			result = findSelectItemByColumnOrExpression(sub, new Column(new Table(), column.getColumnName()), isForChangeField, false, subOwner);
			if (result instanceof AllColumns) {
				// "*" of the sub-select: look further into its own FROM items
				result = findObjectByColumn(sub, new Column(new Table(), column.getColumnName()), isForChangeField, null, subOwner);
			}
			// Falls back to the sub-select itself when the lookup set no owner.
			owner = subOwner.getValue() != null ? subOwner.getValue() : sub;
		} else if (fromItem instanceof SubJoin) {
			result = new Column(column.getTable(), column.getColumnName());
		}
		if (result != null) {
			if (inFromItem != null)
				inFromItem.setValue(fromItem);
			if (inSelect != null)
				inSelect.setValue(owner);
		}
		return result;
	}

	@Override
	public FromItem getTableFromItemByColumnName(PlainSelect select, Column column) {
		List<FromItem> items = fromItems(select);
		String q = qualifier(column);
		// For a qualified column, an item that fits the qualifier by alias or name comes first.
		// Failing that, the qualifier is sought inside sub-joins. If neither matches, the result
		// is null, not a metadata guess.
		if (!isBlank(q)) {
			for (FromItem item : items) {
				if (isFitFromItem(item, q))
					return item;
			}
			for (FromItem item : items) {
				if (item instanceof SubJoin && isColumnInFromItem(column, item, null))
					return item;
			}
			return null;
		}
		// First match in FROM order wins, so a bare column present in two tables resolves to the
		// earlier one. Tables whose name starts with REMOVEIN_ (any case) are passed over.
		for (FromItem item : items) {
			if (item instanceof Table) {
				if (!((Table) item).getName().toUpperCase().startsWith("REMOVEIN_") && DBStruct.isExistColumnInTable(column.getColumnName(), ((Table) item).getName()))
					return item;
			} else if (isColumnInFromItem(column, item, null)) {
				return item;
			}
		}
		// a table without metadata (e.g. sys_dbtemp): the column of a one-table select is its own
		if (items.size() == 1 && items.get(0) instanceof Table)
			return items.get(0);
		return null;
	}

	/**
	 * Searches only through parentheses and AND, left operand before right; OR and other operators
	 * are not searched. E.g. for table b and "ON (a.id = b.aid AND b.k = 1)", it returns b.aid.
	 */
	@Override
	public Expression findOnExpression(Table table, Expression rightExp) {
		if (rightExp instanceof Parenthesis)
			return findOnExpression(table, ((Parenthesis) rightExp).getExpression());
		if (rightExp instanceof AndExpression) {
			Expression result = findOnExpression(table, ((AndExpression) rightExp).getLeftExpression());
			return result != null ? result : findOnExpression(table, ((AndExpression) rightExp).getRightExpression());
		}
		if (rightExp instanceof EqualsTo) {
			EqualsTo equalsTo = (EqualsTo) rightExp;
			// The left side is checked first, so "b.x = b.y" gives b.x.
			if (isQualifiedBy(equalsTo.getLeftExpression(), table))
				return equalsTo.getLeftExpression();
			if (isQualifiedBy(equalsTo.getRightExpression(), table))
				return equalsTo.getRightExpression();
		}
		return null;
	}

	private static boolean isQualifiedBy(Expression exp, Table table) {
		if (!(exp instanceof Column))
			return false;
		String q = qualifier((Column) exp);
		// The qualifier may equal the table's alias or its bare name, ignoring case.
		return !isBlank(q) && (q.equalsIgnoreCase(table.getAlias()) || q.equalsIgnoreCase(table.getName()));
	}

	@Override
	public boolean isExistColumn(String columnName, Expression tmpExp) {
		// Searches columns inside sub-selects too. "id" matches by bare name, and "t.id" matches
		// the whole printed name, quotes included. columnName must not be null.
		for (Column column : columnsOf(tmpExp, true)) {
			if (columnName.equalsIgnoreCase(column.getColumnName()) || columnName.equalsIgnoreCase(column.getWholeColumnName()))
				return true;
		}
		return false;
	}

	@Override
	public void findTablesByWhereExpression(PlainSelect selectStmt, Expression whereExpression, List<String> tables) {
		// Columns inside sub-selects are not considered.
		for (Column column : columnsOf(whereExpression, false)) {
			FromItem fromItem = getTableFromItemByColumnName(selectStmt, column);
			String name = fromItem instanceof Table ? ((Table) fromItem).getAliasName() : getFromItemShortName(fromItem);
			// The caller's list is extended in place; names already present (compared
			// case-sensitively) are not added again.
			if (name != null && !tables.contains(name))
				tables.add(name);
		}
	}

	@Override
	public boolean isUseTable(Expression expression, FromItem fromItem) {
		// Columns inside sub-selects are ignored, and a null FROM item never counts as used.
		if (fromItem == null)
			return false;
		for (Column column : columnsOf(expression, false)) {
			if (isColumnInFromItem(column, fromItem, null))
				return true;
		}
		return false;
	}

	@Override
	public boolean isUseTable(Expression inLeftExp, List<FromItem> use) {
		// True when any FROM item in the list is used; a null list gives false.
		if (use == null)
			return false;
		for (FromItem fromItem : use) {
			if (isUseTable(inLeftExp, fromItem))
				return true;
		}
		return false;
	}

	@Override
	public PlainSelect getPlainSelectByTable(PlainSelect innerMostSelect, Table table) {
		// A missing or unqualified table resolves to the given select. Otherwise the order is: the
		// same table object among its FROM items, then an item fitting the alias, then a
		// depth-first search of plain-body sub-selects in FROM order. Null means no select
		// matched.
		if (table == null || isBlank(table.getAliasName()))
			return innerMostSelect;
		List<FromItem> items = fromItems(innerMostSelect);
		for (FromItem item : items) {
			if (item == table)
				return innerMostSelect;
		}
		for (FromItem item : items) {
			if (isFitFromItem(item, table.getAliasName()))
				return innerMostSelect;
		}
		for (FromItem item : items) {
			if (item instanceof SubSelect && ((SubSelect) item).getSelectBody() instanceof PlainSelect) {
				PlainSelect result = getPlainSelectByTable((PlainSelect) ((SubSelect) item).getSelectBody(), table);
				if (result != null)
					return result;
			}
		}
		return null;
	}
}
