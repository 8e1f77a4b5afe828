/*
 * Walks a parsed SQL select depth-first and reaches each expression in the order it appears in the
 * statement text. Every visit method descends into its child nodes and then returns. Leaf nodes
 * such as tables, columns, literals and ? parameters end the descent with empty bodies, so a
 * subclass overrides the leaf it cares about, for example visit(JdbcParameter), and keeps the base
 * traversal around it. The select, join, limit and items-list helpers fix the order. That order is
 * what lets a counter in a subclass match each ? to its bind position.
 */
package com.vellelia.yes.mid.dbmanager.interceptor.stage.visitor;

import java.util.List;

import net.dallatro.jsqlparser.expression.AllComparisonExpression;
import net.dallatro.jsqlparser.expression.AnyComparisonExpression;
import net.dallatro.jsqlparser.expression.BinaryExpression;
import net.dallatro.jsqlparser.expression.CaseExpression;
import net.dallatro.jsqlparser.expression.DateValue;
import net.dallatro.jsqlparser.expression.DoubleValue;
import net.dallatro.jsqlparser.expression.Expression;
import net.dallatro.jsqlparser.expression.ExpressionVisitor;
import net.dallatro.jsqlparser.expression.Function;
import net.dallatro.jsqlparser.expression.InverseExpression;
import net.dallatro.jsqlparser.expression.JdbcParameter;
import net.dallatro.jsqlparser.expression.LongValue;
import net.dallatro.jsqlparser.expression.NullValue;
import net.dallatro.jsqlparser.expression.Parenthesis;
import net.dallatro.jsqlparser.expression.StringValue;
import net.dallatro.jsqlparser.expression.TimeValue;
import net.dallatro.jsqlparser.expression.TimestampValue;
import net.dallatro.jsqlparser.expression.WhenClause;
import net.dallatro.jsqlparser.expression.operators.arithmetic.Addition;
import net.dallatro.jsqlparser.expression.operators.arithmetic.BitwiseAnd;
import net.dallatro.jsqlparser.expression.operators.arithmetic.BitwiseOr;
import net.dallatro.jsqlparser.expression.operators.arithmetic.BitwiseXor;
import net.dallatro.jsqlparser.expression.operators.arithmetic.Concat;
import net.dallatro.jsqlparser.expression.operators.arithmetic.Division;
import net.dallatro.jsqlparser.expression.operators.arithmetic.Modulo;
import net.dallatro.jsqlparser.expression.operators.arithmetic.Multiplication;
import net.dallatro.jsqlparser.expression.operators.arithmetic.Subtraction;
import net.dallatro.jsqlparser.expression.operators.conditional.AndExpression;
import net.dallatro.jsqlparser.expression.operators.conditional.OrExpression;
import net.dallatro.jsqlparser.expression.operators.relational.Between;
import net.dallatro.jsqlparser.expression.operators.relational.EqualsTo;
import net.dallatro.jsqlparser.expression.operators.relational.ExistsExpression;
import net.dallatro.jsqlparser.expression.operators.relational.ExpressionList;
import net.dallatro.jsqlparser.expression.operators.relational.GreaterThan;
import net.dallatro.jsqlparser.expression.operators.relational.GreaterThanEquals;
import net.dallatro.jsqlparser.expression.operators.relational.InExpression;
import net.dallatro.jsqlparser.expression.operators.relational.IsNullExpression;
import net.dallatro.jsqlparser.expression.operators.relational.ItemsListVisitor;
import net.dallatro.jsqlparser.expression.operators.relational.LikeExpression;
import net.dallatro.jsqlparser.expression.operators.relational.Matches;
import net.dallatro.jsqlparser.expression.operators.relational.MinorThan;
import net.dallatro.jsqlparser.expression.operators.relational.MinorThanEquals;
import net.dallatro.jsqlparser.expression.operators.relational.MultiInExpression;
import net.dallatro.jsqlparser.expression.operators.relational.NotEqualsTo;
import net.dallatro.jsqlparser.schema.Column;
import net.dallatro.jsqlparser.schema.Table;
import net.dallatro.jsqlparser.statement.select.AllColumns;
import net.dallatro.jsqlparser.statement.select.AllTableColumns;
import net.dallatro.jsqlparser.statement.select.FromItemVisitor;
import net.dallatro.jsqlparser.statement.select.Join;
import net.dallatro.jsqlparser.statement.select.Limit;
import net.dallatro.jsqlparser.statement.select.OrderByElement;
import net.dallatro.jsqlparser.statement.select.OrderByVisitor;
import net.dallatro.jsqlparser.statement.select.PlainSelect;
import net.dallatro.jsqlparser.statement.select.SelectExpressionItem;
import net.dallatro.jsqlparser.statement.select.SelectItem;
import net.dallatro.jsqlparser.statement.select.SelectItemVisitor;
import net.dallatro.jsqlparser.statement.select.SelectVisitor;
import net.dallatro.jsqlparser.statement.select.SubJoin;
import net.dallatro.jsqlparser.statement.select.SubSelect;
import net.dallatro.jsqlparser.statement.select.Top;
import net.dallatro.jsqlparser.statement.select.Union;

/**
 * A complete depth-first walk over a select in textual order, so ? parameters are met in the
 * order they are bound. Subclasses override single visits and call super to go on.
 */
public class BaseExpressionVisitor implements ExpressionVisitor, ItemsListVisitor, SelectVisitor, FromItemVisitor,
		SelectItemVisitor, OrderByVisitor {

	/**
	 * Null children are common, such as a select without WHERE or a CASE without ELSE, so every
	 * descent goes through here. accept then dispatches back to the visit overload for the node's
	 * concrete type.
	 */
	protected void visitExpression(Expression expression) {
		if (expression != null) {
			expression.accept(this);
		}
	}

	/**
	 * Left before right keeps parameter order for text like a = ? AND b = ?, where the first ? is
	 * on the left side.
	 */
	protected void visitBinaryExpression(BinaryExpression expression) {
		visitExpression(expression.getLeftExpression());
		visitExpression(expression.getRightExpression());
	}

	/**
	 * Elements are cast to Expression, so a list holding anything else throws ClassCastException.
	 * Null elements and a null list are skipped.
	 */
	protected void visitExpressions(List<?> expressions) {
		if (expressions != null) {
			for (Object e : expressions) {
				visitExpression((Expression) e);
			}
		}
	}

	/**
	 * The parameter is dispatched through accept rather than handled here, so a subclass override
	 * of visit(JdbcParameter) also sees parameters from TOP and LIMIT.
	 */
	protected void visitJdbcParameter(JdbcParameter p) {
		if (p != null) {
			p.accept(this);
		}
	}

	/**
	 * LIMIT ?, ? binds offset first; LIMIT ? OFFSET ? binds the row count first.
	 */
	protected void visitLimit(Limit limit) {
		// A literal offset or row count yields null below, and visitJdbcParameter skips it. For
		// LIMIT 10 OFFSET ?, only the offset parameter is visited.
		if (limit == null) {
			return;
		}
		JdbcParameter offset = limit.isOffsetJdbcParameter() ? limit.getOffsetJdbcParameterValue() : null;
		JdbcParameter rowCount = limit.isRowCountJdbcParameter() ? limit.getRowCountJdbcParameterValue() : null;
		// The OFFSET keyword puts the row count first in the text, so it is visited first in that
		// form and second in the comma form.
		if (limit.hasOffsetKey()) {
			visitJdbcParameter(rowCount);
			visitJdbcParameter(offset);
		} else {
			visitJdbcParameter(offset);
			visitJdbcParameter(rowCount);
		}
	}

	protected void visitOrderBy(List<?> orderByElements) {
		if (orderByElements != null) {
			for (Object o : orderByElements) {
				((OrderByElement) o).accept(this);
			}
		}
	}

	// select bodies and from items

	@Override
	public void visit(PlainSelect plainSelect) {
		// TOP ? stands before the select list in the text, so it is visited first. A literal TOP
		// contributes nothing.
		Top top = plainSelect.getTop();
		if (top != null && top.isRowCountJdbcParameter()) {
			visitJdbcParameter(top.getRowCountJdbcParameterValue());
		}
		// Clauses follow their textual order: select list, FROM, joins, WHERE, GROUP BY, HAVING,
		// ORDER BY, LIMIT. Moving any of these steps would shift the parameter positions seen by
		// subclasses.
		List<?> items = plainSelect.getSelectItems();
		if (items != null) {
			for (Object item : items) {
				((SelectItem) item).accept(this);
			}
		}
		if (plainSelect.getFromItem() != null) {
			plainSelect.getFromItem().accept(this);
		}
		List<?> joins = plainSelect.getJoins();
		if (joins != null) {
			for (Object j : joins) {
				visitJoin((Join) j);
			}
		}
		visitExpression(plainSelect.getWhere());
		visitExpressions(plainSelect.getGroupByColumnReferences());
		visitExpression(plainSelect.getHaving());
		visitOrderBy(plainSelect.getOrderByElements());
		visitLimit(plainSelect.getLimit());
	}

	/**
	 * The joined item comes before its ON condition, as in JOIN (subselect with ?) ON x = ?.
	 */
	protected void visitJoin(Join join) {
		if (join.getRightItem() != null) {
			join.getRightItem().accept(this);
		}
		visitExpression(join.getOnExpression());
	}

	@Override
	public void visit(Union union) {
		// Each branch is walked in full, including its own limit, before the ORDER BY and LIMIT
		// that apply to the whole union.
		List<?> selects = union.getPlainSelects();
		if (selects != null) {
			for (Object s : selects) {
				((PlainSelect) s).accept(this);
			}
		}
		visitOrderBy(union.getOrderByElements());
		visitLimit(union.getLimit());
	}

	/**
	 * A table name holds no expressions, so the walk stops here.
	 */
	@Override
	public void visit(Table tableName) {
	}

	@Override
	public void visit(SubSelect subSelect) {
		// The subquery's body is walked in place, so its parameters are numbered where the
		// subquery sits in the outer text.
		if (subSelect.getSelectBody() != null) {
			subSelect.getSelectBody().accept(this);
		}
	}

	@Override
	public void visit(SubJoin subjoin) {
		// The left item comes first, then the inner join's right item and ON condition, through
		// visitJoin.
		if (subjoin.getLeft() != null) {
			subjoin.getLeft().accept(this);
		}
		if (subjoin.getJoin() != null) {
			visitJoin(subjoin.getJoin());
		}
	}

	// select items and order by

	@Override
	public void visit(AllColumns allColumns) {
	}

	@Override
	public void visit(AllTableColumns allTableColumns) {
	}

	@Override
	public void visit(SelectExpressionItem selectExpressionItem) {
		visitExpression(selectExpressionItem.getExpression());
	}

	@Override
	public void visit(OrderByElement orderBy) {
		visitExpression(orderBy.getExpression());
	}

	// items lists

	@Override
	public void visit(ExpressionList expressionList) {
		visitExpressions(expressionList.getExpressions());
	}

	// expressions

	@Override
	public void visit(NullValue nullValue) {
	}

	@Override
	public void visit(Function function) {
		// Arguments are visited as an items list, and then the function's order-by list is
		// accepted.
		if (function.getParameters() != null) {
			function.getParameters().accept(this);
		}
		if (function.getOrderByList() != null) {
			function.getOrderByList().accept(this);
		}
	}

	@Override
	public void visit(InverseExpression inverseExpression) {
		visitExpression(inverseExpression.getExpression());
	}

	/**
	 * Empty on purpose. This is the hook a subclass overrides to see each ? in bind order.
	 */
	@Override
	public void visit(JdbcParameter jdbcParameter) {
	}

	@Override
	public void visit(DoubleValue doubleValue) {
	}

	@Override
	public void visit(LongValue longValue) {
	}

	@Override
	public void visit(DateValue dateValue) {
	}

	@Override
	public void visit(TimeValue timeValue) {
	}

	@Override
	public void visit(TimestampValue timestampValue) {
	}

	@Override
	public void visit(Parenthesis parenthesis) {
		visitExpression(parenthesis.getExpression());
	}

	@Override
	public void visit(StringValue stringValue) {
	}

	@Override
	public void visit(Addition addition) {
		visitBinaryExpression(addition);
	}

	@Override
	public void visit(Division division) {
		visitBinaryExpression(division);
	}

	@Override
	public void visit(Multiplication multiplication) {
		visitBinaryExpression(multiplication);
	}

	@Override
	public void visit(Subtraction subtraction) {
		visitBinaryExpression(subtraction);
	}

	@Override
	public void visit(Modulo modulo) {
		visitBinaryExpression(modulo);
	}

	@Override
	public void visit(AndExpression andExpression) {
		visitBinaryExpression(andExpression);
	}

	@Override
	public void visit(OrExpression orExpression) {
		visitBinaryExpression(orExpression);
	}

	@Override
	public void visit(Between between) {
		// The order of the text a BETWEEN b AND c is kept: tested value, lower bound, upper bound.
		visitExpression(between.getLeftExpression());
		visitExpression(between.getBetweenExpressionStart());
		visitExpression(between.getBetweenExpressionEnd());
	}

	@Override
	public void visit(EqualsTo equalsTo) {
		visitBinaryExpression(equalsTo);
	}

	@Override
	public void visit(GreaterThan greaterThan) {
		visitBinaryExpression(greaterThan);
	}

	@Override
	public void visit(GreaterThanEquals greaterThanEquals) {
		visitBinaryExpression(greaterThanEquals);
	}

	@Override
	public void visit(InExpression inExpression) {
		// The left operand comes before the list or subquery, as in x IN (?, ?).
		visitExpression(inExpression.getLeftExpression());
		if (inExpression.getItemsList() != null) {
			inExpression.getItemsList().accept(this);
		}
	}

	@Override
	public void visit(MultiInExpression multiInExpression) {
		// The tuple columns are visited before the values, matching (a, b) IN (...).
		if (multiInExpression.getColumnList() != null) {
			for (Column c : multiInExpression.getColumnList()) {
				c.accept(this);
			}
		}
		// The cast picks SubSelect's items-list accept overload, because this object implements
		// several visitor interfaces that those overloads take. When a subquery is present, any
		// literal value rows are not visited.
		if (multiInExpression.getSubSelect() != null) {
			multiInExpression.getSubSelect().accept((ItemsListVisitor) this);
		} else if (multiInExpression.getValuesList() != null) {
			for (List<Expression> row : multiInExpression.getValuesList()) {
				visitExpressions(row);
			}
		}
	}

	@Override
	public void visit(IsNullExpression isNullExpression) {
		visitExpression(isNullExpression.getLeftExpression());
	}

	@Override
	public void visit(LikeExpression likeExpression) {
		visitBinaryExpression(likeExpression);
	}

	@Override
	public void visit(MinorThan minorThan) {
		visitBinaryExpression(minorThan);
	}

	@Override
	public void visit(MinorThanEquals minorThanEquals) {
		visitBinaryExpression(minorThanEquals);
	}

	@Override
	public void visit(NotEqualsTo notEqualsTo) {
		visitBinaryExpression(notEqualsTo);
	}

	/**
	 * A column reference has no children.
	 */
	@Override
	public void visit(Column tableColumn) {
	}

	@Override
	public void visit(CaseExpression caseExpression) {
		// A simple CASE's switch value comes first, then each WHEN/THEN pair in order, then ELSE.
		// A searched CASE has a null switch value, which visitExpression skips.
		visitExpression(caseExpression.getSwitchExpression());
		if (caseExpression.getWhenClauses() != null) {
			for (WhenClause w : caseExpression.getWhenClauses()) {
				w.accept(this);
			}
		}
		visitExpression(caseExpression.getElseExpression());
	}

	@Override
	public void visit(WhenClause whenClause) {
		visitExpression(whenClause.getWhenExpression());
		visitExpression(whenClause.getThenExpression());
	}

	@Override
	public void visit(ExistsExpression existsExpression) {
		// Only the right side holds the subquery of EXISTS.
		visitExpression(existsExpression.getRightExpression());
	}

	@Override
	public void visit(AllComparisonExpression allComparisonExpression) {
		// The subquery of ALL (...) is walked through the same items-list overload as in the
		// multi-column IN.
		if (allComparisonExpression.GetSubSelect() != null) {
			allComparisonExpression.GetSubSelect().accept((ItemsListVisitor) this);
		}
	}

	@Override
	public void visit(AnyComparisonExpression anyComparisonExpression) {
		if (anyComparisonExpression.GetSubSelect() != null) {
			anyComparisonExpression.GetSubSelect().accept((ItemsListVisitor) this);
		}
	}

	@Override
	public void visit(Concat concat) {
		visitBinaryExpression(concat);
	}

	@Override
	public void visit(Matches matches) {
		visitBinaryExpression(matches);
	}

	@Override
	public void visit(BitwiseAnd bitwiseAnd) {
		visitBinaryExpression(bitwiseAnd);
	}

	@Override
	public void visit(BitwiseOr bitwiseOr) {
		visitBinaryExpression(bitwiseOr);
	}

	@Override
	public void visit(BitwiseXor bitwiseXor) {
		visitBinaryExpression(bitwiseXor);
	}
}
