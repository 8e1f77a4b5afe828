/*
 * Walks a parsed SELECT and renames repeated FROM aliases. visit(PlainSelect) first registers the
 * aliases of this level's FROM and JOIN items. It then visits, with this same visitor, every
 * sub-select found in the FROM items, ON conditions, select items, WHERE, GROUP BY, HAVING and
 * ORDER BY. Last, it rewrites the column qualifiers of this select that name a renamed alias.
 * existTableAliases is shared across the whole walk and across union branches, and allTables must
 * be set before accept is called because it is passed to getNoRepeatTableAlias.
 */
package com.vellelia.yes.mid.mysqls.processselect;

import com.vellelia.yes.common.struct.HashMapIgnoreCase;

import java.util.List;

import net.dallatro.jsqlparser.base.ISqlElement;
import net.dallatro.jsqlparser.expression.Expression;
import net.dallatro.jsqlparser.query.extend.ParseHelper;
import net.dallatro.jsqlparser.schema.Column;
import net.dallatro.jsqlparser.schema.Table;
import net.dallatro.jsqlparser.statement.select.AllTableColumns;
import net.dallatro.jsqlparser.statement.select.FromItem;
import net.dallatro.jsqlparser.statement.select.Join;
import net.dallatro.jsqlparser.statement.select.PlainSelect;
import net.dallatro.jsqlparser.statement.select.SelectVisitor;
import net.dallatro.jsqlparser.statement.select.SubJoin;
import net.dallatro.jsqlparser.statement.select.SubSelect;
import net.dallatro.jsqlparser.statement.select.Union;

/**
 * Makes the FROM aliases of a whole statement unique: the outer select keeps its names, a repeat
 * further in gets a new alias (getNoRepeatTableAlias) and the columns of its select, and of the
 * sub-selects correlated to it, follow. existTableAliases ends up mapping every alias to its FROM
 * item.
 */
public class RemoveRepeatAliasVisitor implements SelectVisitor {
	/**
	 * Passed unchanged to getNoRepeatTableAlias together with existTableAliases when a new alias
	 * is picked.
	 */
	public List<Table> allTables;
	/**
	 * Keys ignore case, so "A" and "a" count as a repeat; whichever item registers a name first
	 * keeps it.
	 */
	public HashMapIgnoreCase<FromItem> existTableAliases = new HashMapIgnoreCase<FromItem>();

	@Override
	public void visit(PlainSelect plainSelect) {
		// Alias renames made at this level only (old alias to new alias), applied to this select's
		// own columns at the end.
		final HashMapIgnoreCase<String> renames = new HashMapIgnoreCase<String>();
		register(plainSelect.getFromItem(), renames);
		// Raw list; each element is cast to Join, and null means the select has no joins.
		List<?> joins = plainSelect.getJoins();
		if (joins != null) {
			for (Object join : joins)
				register(((Join) join).getRightItem(), renames);
		}
		// inner selects next, so their own repeats are renamed before this select's columns
		visitFromItem(plainSelect.getFromItem());
		if (joins != null) {
			for (Object join : joins) {
				visitFromItem(((Join) join).getRightItem());
				visitExpression(((Join) join).getOnExpression());
			}
		}
		// These clauses are walked only to reach the sub-selects inside them, so those get their
		// own repeats renamed too.
		visitList(plainSelect.getSelectItems());
		visitExpression(plainSelect.getWhere());
		visitList(plainSelect.getGroupByColumnReferences());
		visitExpression(plainSelect.getHaving());
		visitList(plainSelect.getOrderByElements());

		// No alias at this level was repeated, so no column needs rewriting.
		if (renames.isEmpty())
			return;
		plainSelect.accept(new ColumnReplaceVisitor(plainSelect) {
			@Override
			protected Expression replace(Column column) {
				Table table = column.getTable();
				// Only qualifiers without a schema are looked up, case-insensitively, so "s.t.col"
				// is left alone even if t was renamed.
				if (table != null && table.getSchemaName() == null && table.getName() != null) {
					String newAlias = renames.get(table.getName());
					if (newAlias != null)
						table.setName(newAlias);
				}
				// The Table is renamed in place, so no replacement expression is returned.
				return null;
			}
		});
		// "t.*" items carry their own Table, so they are renamed here as well.
		for (Object item : plainSelect.getSelectItems()) {
			if (item instanceof AllTableColumns) {
				Table table = ((AllTableColumns) item).getTable();
				String newAlias = table.getName() == null ? null : renames.get(table.getName());
				if (newAlias != null)
					table.setName(newAlias);
			}
		}
	}

	@Override
	public void visit(Union union) {
		// Every branch goes through the same visitor, so an alias used in an earlier branch is
		// renamed in a later one.
		for (Object plainSelect : union.getPlainSelects())
			((PlainSelect) plainSelect).accept(this);
	}

	private void register(FromItem fromItem, HashMapIgnoreCase<String> renames) {
		// A SubJoin gets no alias of its own here; only its left item and its joined right item
		// are registered.
		if (fromItem instanceof SubJoin) {
			register(((SubJoin) fromItem).getLeft(), renames);
			if (((SubJoin) fromItem).getJoin() != null)
				register(((SubJoin) fromItem).getJoin().getRightItem(), renames);
			return;
		}
		// An item with no alias, or a missing FROM, is skipped and can never clash. Example: the
		// outer select has "a", and a sub-select also uses "a", so the inner one gets the name
		// from getNoRepeatTableAlias and its "a.x" columns take that name.
		String alias = fromItem instanceof Table ? ((Table) fromItem).getAliasName() : fromItem == null ? null : fromItem.getAlias();
		if (alias == null)
			return;
		if (existTableAliases.containsKey(alias)) {
			String newAlias = ParseHelper.getParsedSqlUtil().getNoRepeatTableAlias(existTableAliases, allTables, alias);
			renames.put(alias, newAlias);
			fromItem.setAlias(newAlias);
			alias = newAlias;
		}
		// The alias actually in use, renamed or not, is reserved for later checks.
		existTableAliases.put(alias, fromItem);
	}

	private void visitFromItem(FromItem fromItem) {
		// Plain tables hold no inner select, so nothing further is visited for them.
		if (fromItem instanceof SubSelect) {
			((SubSelect) fromItem).getSelectBody().accept(this);
		} else if (fromItem instanceof SubJoin) {
			visitFromItem(((SubJoin) fromItem).getLeft());
			Join join = ((SubJoin) fromItem).getJoin();
			if (join != null) {
				visitFromItem(join.getRightItem());
				visitExpression(join.getOnExpression());
			}
		}
	}

	private void visitList(List<?> list) {
		if (list != null) {
			for (Object item : list)
				visitExpression((ISqlElement) item);
		}
	}

	private void visitExpression(ISqlElement element) {
		if (element == null)
			return;
		// Returning false for a SubSelect stops this traversal below it, because the nested accept
		// already walks it with its own renames.
		element.traversal(elem -> {
			if (elem instanceof SubSelect) {
				((SubSelect) elem).getSelectBody().accept(this);
				return false;
			}
			return true;
		});
	}
}
