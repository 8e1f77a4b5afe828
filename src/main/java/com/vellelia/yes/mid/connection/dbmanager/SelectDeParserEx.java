/*
 * Regenerates SQL text from a jsqlparser select tree while adapting it to dbType. For SQL
 * Server-like databases a subquery that has ORDER BY but no TOP and no FOR XML PATH is given TOP
 * 100 PERCENT, since SQL Server rejects ORDER BY in such subqueries. For Oracle-like databases
 * ORDER BY columns without explicit null ordering get NULLS FIRST or NULLS LAST. Each rewrite
 * calls setChange, and callers can ask whether a JDBC parameter index belongs to the empty-string
 * list.
 */
package com.vellelia.yes.mid.connection.dbmanager;

import com.vellelia.yigo.mid.util.DBManagerUtil;

import java.util.List;

import net.dallatro.jsqlparser.expression.Expression;
import net.dallatro.jsqlparser.schema.Column;
import net.dallatro.jsqlparser.statement.select.OrderByElement;
import net.dallatro.jsqlparser.statement.select.PlainSelect;
import net.dallatro.jsqlparser.statement.select.SubSelect;
import net.dallatro.jsqlparser.statement.select.Top;
import net.dallatro.jsqlparser.util.deparser.SelectDeParser;

class SelectDeParserEx extends SelectDeParser {
	/**
	 * Set true on entering a subselect and false on leaving it; it is not a counter, so after a
	 * nested subselect ends the rest of the outer one sees false.
	 */
	private boolean isSubSelect = false;

	public boolean isSubSelect() {
		return isSubSelect;
	}

	public void setSubSelect(boolean isSubSelect) {
		this.isSubSelect = isSubSelect;
	}

	SelectDeParserEx(int dbType, List<Integer> emptyStringIndexList) {
		this.dbType = dbType;
		this.emptyStringIndexList = emptyStringIndexList;
	}

	@Override
	public void visit(PlainSelect plainSelect) {
		if (this.isSubSelect() && DBManagerUtil.isSQLServerLikeDatabase(this.dbType)) {
			List<?> orderByElements = plainSelect.getOrderByElements();
			String forXmlPath = plainSelect.getForXmlPath();
			Top top = plainSelect.getTop();
			// TOP 100 PERCENT keeps every row while making ORDER BY legal inside the subquery; the
			// row count is a literal, not a JDBC parameter.
			if (orderByElements != null && forXmlPath == null && top == null) {
				top = new Top();
				top.setRowCount(100L);
				top.setRowCountJdbcParameter(false);
				top.setPercentage(true);
				plainSelect.setTop(top);
				setChange();
			}
		}
		super.visit(plainSelect);
	}

	@Override
	public void visit(SubSelect subSelect) {
		this.setSubSelect(true);
		super.visit(subSelect);
		this.setSubSelect(false);
	}

	@Override
	public void visit(OrderByElement orderBy) {
		Expression expression = orderBy.getExpression();
		OrderByElement.NullOrdering nullOrdering = orderBy.getNullOrdering();
		expression.accept(expressionVisitor);
		if (!orderBy.isAsc()) {
			buffer.append(" DESC");
		}
		// Oracle-like databases get an explicit null order: a column without one gets NULLS FIRST
		// when ascending and NULLS LAST when descending, any other expression without one gets
		// NULLS LAST, and an explicit ordering is written back unchanged.
		if (DBManagerUtil.isOracleLikeDatabase(dbType)) {
			if (nullOrdering == null && expression instanceof Column) {
				buffer.append(' ');
				buffer.append(orderBy.isAsc() ? "NULLS FIRST" : "NULLS LAST");
				setChange();
			} else {
				buffer.append(' ');
				buffer.append(nullOrdering == OrderByElement.NullOrdering.NULLS_FIRST ? "NULLS FIRST" : "NULLS LAST");
				if (nullOrdering == null) {
					setChange();
				}
			}
		} else if (nullOrdering != null) {
			setChange();
		}
	}

	private final List<Integer> emptyStringIndexList;

	/**
	 * A null or empty list gives false for every index.
	 */
	public boolean isEmptyStringJdbcParameter(int jdbcParameterIndex) {
		if (emptyStringIndexList != null && emptyStringIndexList.size() > 0) {
			return emptyStringIndexList.contains(jdbcParameterIndex);
		}
		return false;
	}
}
