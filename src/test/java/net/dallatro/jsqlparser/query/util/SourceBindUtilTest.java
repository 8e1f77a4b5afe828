/*
 * Builds a SELECT tree by hand and checks how SourceBindUtil.rebindRootSource links columns to the
 * FROM items they refer to. The tree, written out as text above build, joins T1 a to T2 c and
 * holds a sub-select over another T2 aliased b. Two tables therefore share a name and must be told
 * apart by alias and scope. The test binds once, then binds again and checks that the sub-select's
 * column got a fresh source pointing at the same table.
 */
package net.dallatro.jsqlparser.query.util;

import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import net.dallatro.jsqlparser.expression.JdbcParameter;
import net.dallatro.jsqlparser.expression.operators.relational.EqualsTo;
import net.dallatro.jsqlparser.query.source.AbstractQuerySource;
import net.dallatro.jsqlparser.schema.Column;
import net.dallatro.jsqlparser.schema.Table;
import net.dallatro.jsqlparser.statement.select.Join;
import net.dallatro.jsqlparser.statement.select.Limit;
import net.dallatro.jsqlparser.statement.select.OrderByElement;
import net.dallatro.jsqlparser.statement.select.PlainSelect;
import net.dallatro.jsqlparser.statement.select.Select;
import net.dallatro.jsqlparser.statement.select.SelectExpressionItem;
import net.dallatro.jsqlparser.statement.select.SubSelect;

public class SourceBindUtilTest {

	/**
	 * Four parameters in the textual order of the built query: sub-select WHERE, outer WHERE,
	 * LIMIT row count, OFFSET.
	 */
	private final JdbcParameter[] params = { new JdbcParameter(), new JdbcParameter(), new JdbcParameter(), new JdbcParameter() };
	/**
	 * t2 and inner both name T2; they differ only in their aliases c and b and the scope they sit
	 * in.
	 */
	private final Table t1 = table("T1", "a"), t2 = table("T2", "c"), inner = table("T2", "b");
	/**
	 * Each column refers to its table only by alias, through its own new Table object, so binding
	 * has to find the FROM item by that alias.
	 */
	private final Column outerCol = new Column(new Table(null, "a"), "OID");
	private final Column innerCol = new Column(new Table(null, "b"), "X");

	private static Table table(String name, String alias) {
		Table t = new Table(null, name);
		t.setAlias(alias);
		return t;
	}

	private static List<Object> list(Object... items) {
		// Returns an ArrayList copy rather than the fixed-size view Arrays.asList gives.
		return new ArrayList<Object>(Arrays.asList(items));
	}

	// SELECT a.OID, (SELECT b.X FROM T2 b WHERE b.Y = ?) AS X FROM T1 a INNER JOIN T2 c ON c.SOID = a.OID
	// WHERE a.Code = ? ORDER BY a.OID LIMIT ? OFFSET ?
	private Select build() {
		PlainSelect sub = new PlainSelect();
		sub.setSelectItems(list(new SelectExpressionItem(innerCol)));
		sub.setFromItem(inner);
		sub.setWhere(new EqualsTo(new Column(new Table(null, "b"), "Y"), params[0]));
		SubSelect subSelect = new SubSelect();
		subSelect.setSelectBody(sub);
		SelectExpressionItem subItem = new SelectExpressionItem(subSelect);
		subItem.setAlias("X");

		PlainSelect ps = new PlainSelect();
		ps.setSelectItems(list(new SelectExpressionItem(outerCol), subItem));
		ps.setFromItem(t1);
		Join join = new Join();
		join.setInner(true);
		join.setRightItem(t2);
		join.setOnExpression(new EqualsTo(new Column(new Table(null, "c"), "SOID"), new Column(new Table(null, "a"), "OID")));
		ps.setJoins(list(join));
		ps.setWhere(new EqualsTo(new Column(new Table(null, "a"), "Code"), params[1]));
		ps.setOrderByElements(list(new OrderByElement(new Column(new Table(null, "a"), "OID"), true)));
		Limit limit = new Limit();
		limit.setOffsetKey(true);
		// Row count and offset take params 2 and 3, the order in which LIMIT ? OFFSET ? writes
		// them.
		limit.setOffsetJdbcParameterValue(params[3]);
		limit.setRowCountJdbcParameterValue(params[2]);
		ps.setLimit(limit);
		Select select = new Select();
		select.setSelectBody(ps);
		return select;
	}

	@Test
	public void rebindReplacesSourcesInsideSubSelects() throws Exception {
		Select select = build();
		SourceBindUtil.rebindRootSource(select);
		AbstractQuerySource<?> oldInner = innerCol.getQuerySource();
		// Column a.OID resolves to t1 itself. b.X inside the sub-select resolves to inner, not to
		// t2, which shares its table name.
		assertSame(t1, outerCol.getQuerySource().getSqlItem());
		assertSame(inner, oldInner.getSqlItem());
		// The outer body's own source wraps the PlainSelect itself.
		assertSame(select.getSelectBody(), ((PlainSelect) select.getSelectBody()).getQuerySource().getSqlItem());

		// Binding skips columns that have a source, so the reset must reach inside the sub-select.
		SourceBindUtil.rebindRootSource(select);
		// The source is a new object yet still wraps inner, so the second pass rebuilt the inner
		// binding rather than keeping the old one.
		assertNotSame(oldInner, innerCol.getQuerySource());
		assertSame(inner, innerCol.getQuerySource().getSqlItem());
		assertSame(t1, outerCol.getQuerySource().getSqlItem());
	}
}
