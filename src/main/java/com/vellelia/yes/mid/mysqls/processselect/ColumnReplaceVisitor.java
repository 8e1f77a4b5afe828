/*
 * Subclasses supply replace(Column), and the walk is started by handing a select body or
 * expression to this visitor. rewrite is the central step. A column goes to replace, and its
 * result comes back for the parent's setter. Any other node is visited so that its children get
 * rewritten in place. visit(PlainSelect) switches plainSelect to the select being entered and
 * restores it afterwards, so replace always sees the innermost select that owns the column.
 */
package com.vellelia.yes.mid.mysqls.processselect;

import java.util.List;

import net.dallatro.jsqlparser.expression.*;
import net.dallatro.jsqlparser.expression.operators.arithmetic.*;
import net.dallatro.jsqlparser.expression.operators.conditional.AndExpression;
import net.dallatro.jsqlparser.expression.operators.conditional.OrExpression;
import net.dallatro.jsqlparser.expression.operators.relational.*;
import net.dallatro.jsqlparser.schema.Column;
import net.dallatro.jsqlparser.statement.select.Join;
import net.dallatro.jsqlparser.statement.select.OrderByElement;
import net.dallatro.jsqlparser.statement.select.PlainSelect;
import net.dallatro.jsqlparser.statement.select.SelectExpressionItem;
import net.dallatro.jsqlparser.statement.select.SelectVisitor;
import net.dallatro.jsqlparser.statement.select.SubSelect;
import net.dallatro.jsqlparser.statement.select.Union;

/**
 * Walks expressions and selects and lets a subclass replace each column met: the replacement is
 * put into the parent in place (a column accepted at the top is changed itself when the
 * replacement is a column). Replacements are not walked again. Sub-selects in expressions are
 * entered, FROM sub-selects are not (they have their own columns).
 */
abstract class ColumnReplaceVisitor implements ExpressionVisitor, ItemsListVisitor, SelectVisitor {
	// the select whose parts are being walked
	protected PlainSelect plainSelect;

	/**
	 * This select is what plainSelect holds for columns met before any nested select is entered,
	 * e.g. when a lone expression is walked.
	 */
	ColumnReplaceVisitor(PlainSelect plainSelect) {
		this.plainSelect = plainSelect;
	}

	/**
	 * The expression that takes the place of the column, or null to keep it.
	 */
	protected abstract Expression replace(Column column);

	/**
	 * Returns what the parent must store back. For a column this is the replacement, or the column
	 * itself when replace gives null. For any other node it is the same node after its children
	 * were rewritten. Null passes through as null, so a missing WHERE or ELSE stays missing.
	 */
	protected Expression rewrite(Expression exp) {
		if (exp instanceof Column) {
			Expression result = replace((Column) exp);
			return result != null ? result : exp;
		}
		if (exp != null)
			exp.accept(this);
		return exp;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	protected void rewriteList(List list) {
		if (list == null)
			return;
		for (int i = 0; i < list.size(); i++) {
			Object item = list.get(i);
			if (item instanceof Expression)
				list.set(i, rewrite((Expression) item));
			else if (item instanceof OrderByElement)
				((OrderByElement) item).setExpression(rewrite(((OrderByElement) item).getExpression()));
			else if (item instanceof SelectExpressionItem)
				((SelectExpressionItem) item).setExpression(rewrite(((SelectExpressionItem) item).getExpression()));
		}
	}

	/**
	 * Left side first, then right, each stored back through its setter.
	 */
	private void binary(BinaryExpression exp) {
		exp.setLeftExpression(rewrite(exp.getLeftExpression()));
		exp.setRightExpression(rewrite(exp.getRightExpression()));
	}

	@Override
	public void visit(PlainSelect select) {
		// Saving and restoring in finally keeps the outer select current again even if replace
		// throws inside this one.
		PlainSelect old = this.plainSelect;
		this.plainSelect = select;
		try {
			// Rewrites select items, ON conditions, WHERE, GROUP BY, HAVING and ORDER BY in that
			// order. The FROM item and join right items are not walked.
			rewriteList(select.getSelectItems());
			if (select.getJoins() != null) {
				for (Object join : select.getJoins())
					((Join) join).setOnExpression(rewrite(((Join) join).getOnExpression()));
			}
			select.setWhere(rewrite(select.getWhere()));
			rewriteList(select.getGroupByColumnReferences());
			select.setHaving(rewrite(select.getHaving()));
			rewriteList(select.getOrderByElements());
		} finally {
			this.plainSelect = old;
		}
	}

	@Override
	public void visit(Union union) {
		// Each branch becomes plainSelect in turn through visit(PlainSelect). Only the branches
		// are walked.
		for (Object select : union.getPlainSelects())
			((PlainSelect) select).accept(this);
	}

	@Override
	public void visit(SubSelect subSelect) {
		// Entered in the same way whether the sub-select sits in IN, EXISTS, ANY, ALL or as an
		// operand.
		subSelect.getSelectBody().accept(this);
	}

	@Override
	public void visit(ExpressionList expressionList) {
		rewriteList(expressionList.getExpressions());
	}

	@Override
	public void visit(Column column) {
		// Reached when a column is accepted directly rather than through rewrite. With no way to
		// swap the node in its parent, only a column result takes effect: its table and name are
		// copied into this column. Any other expression, or null, leaves the column unchanged.
		Expression result = replace(column);
		if (result instanceof Column && result != column) {
			column.setTable(((Column) result).getTable());
			column.setColumnName(((Column) result).getColumnName());
		}
	}

	@Override
	public void visit(Function function) {
		// Arguments are rewritten in place inside the list, so aggregates like COUNT(a.X) are
		// covered too.
		if (function.getParameters() != null)
			visit(function.getParameters());
		if (function.getOrderByList() != null)
			visit(function.getOrderByList());
	}

	@Override
	public void visit(Parenthesis parenthesis) {
		parenthesis.setExpression(rewrite(parenthesis.getExpression()));
	}

	@Override
	public void visit(InverseExpression inverseExpression) {
		inverseExpression.setExpression(rewrite(inverseExpression.getExpression()));
	}

	@Override
	public void visit(CaseExpression caseExpression) {
		// The switch and ELSE parts may be null, which rewrite passes through.
		caseExpression.setSwitchExpression(rewrite(caseExpression.getSwitchExpression()));
		if (caseExpression.getWhenClauses() != null) {
			// Each WhenClause is rewritten in place, so the list itself is not replaced.
			for (WhenClause whenClause : caseExpression.getWhenClauses())
				visit(whenClause);
		}
		caseExpression.setElseExpression(rewrite(caseExpression.getElseExpression()));
	}

	@Override
	public void visit(WhenClause whenClause) {
		whenClause.setWhenExpression(rewrite(whenClause.getWhenExpression()));
		whenClause.setThenExpression(rewrite(whenClause.getThenExpression()));
	}

	@Override
	public void visit(Between between) {
		between.setLeftExpression(rewrite(between.getLeftExpression()));
		between.setBetweenExpressionStart(rewrite(between.getBetweenExpressionStart()));
		between.setBetweenExpressionEnd(rewrite(between.getBetweenExpressionEnd()));
	}

	@Override
	public void visit(InExpression inExpression) {
		inExpression.setLeftExpression(rewrite(inExpression.getLeftExpression()));
		// The items list dispatches back to this visitor, so plain value lists and sub-selects are
		// both walked.
		if (inExpression.getItemsList() != null)
			inExpression.getItemsList().accept(this);
	}

	@Override
	public void visit(MultiInExpression multiInExpression) {
		List<Column> columns = multiInExpression.getColumnList();
		// Only a column result can be stored in the column list. A replacement of any other kind
		// is dropped, and the original column stays.
		for (int i = 0, size = columns == null ? 0 : columns.size(); i < size; i++) {
			Expression result = rewrite(columns.get(i));
			if (result instanceof Column)
				columns.set(i, (Column) result);
		}
		if (multiInExpression.getValuesList() != null) {
			for (List<Expression> row : multiInExpression.getValuesList())
				rewriteList(row);
		}
		if (multiInExpression.getSubSelect() != null)
			visit(multiInExpression.getSubSelect());
	}

	@Override
	public void visit(IsNullExpression isNullExpression) {
		isNullExpression.setLeftExpression(rewrite(isNullExpression.getLeftExpression()));
	}

	@Override
	public void visit(ExistsExpression existsExpression) {
		// A SubSelect on the right is not a column, so rewrite sends it to visit(SubSelect) and
		// keeps the same node.
		existsExpression.setRightExpression(rewrite(existsExpression.getRightExpression()));
	}

	@Override
	public void visit(AllComparisonExpression allComparisonExpression) {
		// ANY and ALL carry only a sub-select, which is walked with plainSelect switched to its
		// body.
		visit(allComparisonExpression.GetSubSelect());
	}

	@Override
	public void visit(AnyComparisonExpression anyComparisonExpression) {
		visit(anyComparisonExpression.GetSubSelect());
	}

	// leaves
	@Override
	public void visit(NullValue value) {
	}

	@Override
	public void visit(JdbcParameter value) {
	}

	@Override
	public void visit(DoubleValue value) {
	}

	@Override
	public void visit(LongValue value) {
	}

	@Override
	public void visit(DateValue value) {
	}

	@Override
	public void visit(TimeValue value) {
	}

	@Override
	public void visit(TimestampValue value) {
	}

	@Override
	public void visit(StringValue value) {
	}

	// binary operators
	@Override
	public void visit(Addition exp) {
		// Every binary operator shares binary(), so all of them rewrite both operands in the same
		// left-then-right order.
		binary(exp);
	}

	@Override
	public void visit(Division exp) {
		binary(exp);
	}

	@Override
	public void visit(Multiplication exp) {
		binary(exp);
	}

	@Override
	public void visit(Subtraction exp) {
		binary(exp);
	}

	@Override
	public void visit(Modulo exp) {
		binary(exp);
	}

	@Override
	public void visit(AndExpression exp) {
		binary(exp);
	}

	@Override
	public void visit(OrExpression exp) {
		binary(exp);
	}

	@Override
	public void visit(EqualsTo exp) {
		binary(exp);
	}

	@Override
	public void visit(GreaterThan exp) {
		binary(exp);
	}

	@Override
	public void visit(GreaterThanEquals exp) {
		binary(exp);
	}

	@Override
	public void visit(LikeExpression exp) {
		binary(exp);
	}

	@Override
	public void visit(MinorThan exp) {
		binary(exp);
	}

	@Override
	public void visit(MinorThanEquals exp) {
		binary(exp);
	}

	@Override
	public void visit(NotEqualsTo exp) {
		binary(exp);
	}

	@Override
	public void visit(Concat exp) {
		binary(exp);
	}

	@Override
	public void visit(Matches exp) {
		binary(exp);
	}

	@Override
	public void visit(BitwiseAnd exp) {
		binary(exp);
	}

	@Override
	public void visit(BitwiseOr exp) {
		binary(exp);
	}

	@Override
	public void visit(BitwiseXor exp) {
		binary(exp);
	}

}
