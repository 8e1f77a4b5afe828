/*
 * The lists to fill are passed in, and the walk is started by accepting this visitor on a select
 * body. Tables are reached through FROM items, joins, sub-joins and sub-selects inside any
 * expression. inDepth counts the IN or EXISTS sub-selects that enclose the current point, and only
 * tables found while it is positive also go to allInTable and inTables. Either of those two may be
 * null, which skips its part.
 */
package com.vellelia.yes.mid.mysqls.processselect;

import java.util.ArrayList;
import java.util.List;

import net.dallatro.jsqlparser.base.ISqlElement;
import net.dallatro.jsqlparser.expression.operators.relational.ExistsExpression;
import net.dallatro.jsqlparser.expression.operators.relational.InExpression;
import net.dallatro.jsqlparser.schema.Column;
import net.dallatro.jsqlparser.schema.Table;
import net.dallatro.jsqlparser.statement.select.AllTableColumns;
import net.dallatro.jsqlparser.statement.select.FromItem;
import net.dallatro.jsqlparser.statement.select.Join;
import net.dallatro.jsqlparser.statement.select.PlainSelect;
import net.dallatro.jsqlparser.statement.select.SelectBody;
import net.dallatro.jsqlparser.statement.select.SelectVisitor;
import net.dallatro.jsqlparser.statement.select.SubJoin;
import net.dallatro.jsqlparser.statement.select.SubSelect;
import net.dallatro.jsqlparser.statement.select.Union;

/**
 * Collects every physical table of a select, main FROM item first, then joins, then the tables
 * of sub-selects in expressions. Tables met inside IN (sub-select) or EXISTS also go to
 * allInTable, and the FROM items of each such sub-select form one group of inTables.
 */
public class GetAllTableVisitor implements SelectVisitor {
	private final List<Table> allTables;
	private final List<Table> allInTable;
	private final InTableGroups inTables;
	// > 0 while inside an IN or EXISTS sub-select
	private int inDepth = 0;

	public GetAllTableVisitor(List<Table> allTables, List<Table> allInTable, InTableGroups inTables) {
		this.allTables = allTables;
		this.allInTable = allInTable;
		this.inTables = inTables;
	}

	@Override
	public void visit(PlainSelect plainSelect) {
		// The FROM item and all join tables are recorded before any ON condition is walked. So
		// this level's tables come in allTables before tables of sub-selects in its conditions.
		visitFromItem(plainSelect.getFromItem());
		List<?> joins = plainSelect.getJoins();
		if (joins != null) {
			for (Object join : joins) {
				visitFromItem(((Join) join).getRightItem());
			}
			for (Object join : joins) {
				visitElement(((Join) join).getOnExpression());
			}
		}
		visitList(plainSelect.getSelectItems());
		visitElement(plainSelect.getWhere());
		visitList(plainSelect.getGroupByColumnReferences());
		visitElement(plainSelect.getHaving());
		visitList(plainSelect.getOrderByElements());
	}

	@Override
	public void visit(Union union) {
		for (Object plainSelect : union.getPlainSelects()) {
			((PlainSelect) plainSelect).accept(this);
		}
		// A union's ORDER BY may hold sub-selects too.
		visitList(union.getOrderByElements());
	}

	private void visitFromItem(FromItem fromItem) {
		if (fromItem instanceof Table) {
			Table table = (Table) fromItem;
			allTables.add(table);
			if (inDepth > 0) {
				if (allInTable != null)
					allInTable.add(table);
				if (inTables != null)
					inTables.addInnerObject(table);
			}
		} else if (fromItem instanceof SubSelect) {
			((SubSelect) fromItem).getSelectBody().accept(this);
		} else if (fromItem instanceof SubJoin) {
			// The left side is listed first, then the join's right item, then its ON condition.
			SubJoin subJoin = (SubJoin) fromItem;
			visitFromItem(subJoin.getLeft());
			if (subJoin.getJoin() != null) {
				visitFromItem(subJoin.getJoin().getRightItem());
				visitElement(subJoin.getJoin().getOnExpression());
			}
		}
	}

	private void visitList(List<?> list) {
		if (list != null) {
			for (Object item : list)
				visitElement((ISqlElement) item);
		}
	}

	/**
	 * Walks an expression (or select/order item); sub-selects inside are handled here and not
	 * entered by the walk itself.
	 */
	private void visitElement(ISqlElement element) {
		if (element == null)
			return;
		element.traversal(elem -> {
			// Returning false stops the walk below this node. Columns and tables inside
			// expressions are not collected.
			if (elem instanceof Column || elem instanceof AllTableColumns || elem instanceof Table) {
				return false;
			} else if (elem instanceof InExpression && ((InExpression) elem).getItemsList() instanceof SubSelect) {
				InExpression in = (InExpression) elem;
				// The left side is walked outside the counter, so its sub-selects count as outer.
				visitElement(in.getLeftExpression());
				// The flag is set for NOT IN and for every EXISTS, and left clear for a plain IN.
				visitInSubSelect((SubSelect) in.getItemsList(), in.isNot());
				return false;
			} else if (elem instanceof ExistsExpression && ((ExistsExpression) elem).getRightExpression() instanceof SubSelect) {
				visitInSubSelect((SubSelect) ((ExistsExpression) elem).getRightExpression(), true);
				return false;
			} else if (elem instanceof SubSelect) {
				((SubSelect) elem).getSelectBody().accept(this);
				return false;
			}
			return true;
		});
	}

	private void visitInSubSelect(SubSelect subSelect, boolean isNotInOrExist) {
		// The finally restores the counter even if the walk throws.
		inDepth++;
		try {
			subSelect.getSelectBody().accept(this);
		} finally {
			inDepth--;
		}
		if (inTables == null)
			return;
		// The group holds only this sub-select's own FROM items. Tables of deeper sub-selects were
		// added separately through addInnerObject. Example: x IN (SELECT a.X FROM A a JOIN B b ON
		// ...) gives the group [A a, B b].
		List<FromItem> group = new ArrayList<FromItem>();
		SelectBody body = subSelect.getSelectBody();
		if (body instanceof PlainSelect) {
			PlainSelect plainSelect = (PlainSelect) body;
			if (plainSelect.getFromItem() != null)
				group.add(plainSelect.getFromItem());
			if (plainSelect.getJoins() != null) {
				for (Object join : plainSelect.getJoins())
					group.add(((Join) join).getRightItem());
			}
		} else {
			// a union is joined whole as a derived table
			group.add(subSelect);
		}
		// The body is walked before this point, so the group of an inner IN is added before the
		// group of the IN that encloses it.
		inTables.addGroup(group, isNotInOrExist);
	}
}
