/*
 * Rewrites column references in a parsed SQL select in place, replacing each unqualified column
 * with whatever it resolves to in the given PlainSelect. One visitor walks expressions, items
 * lists, select items and ORDER BY elements. Each visit leaves the node that should stand in for
 * the visited one in the shared field expression. The parent reads that field right after the
 * child's accept call and swaps it in when the child was a Column. Lookups go through
 * ParseHelper's parsed-SQL utility in one of two modes, picked by isFromGroupByOrderBy, and a
 * resolved binary or CASE expression is wrapped in parentheses before it replaces an operand.
 */
package com.vellelia.yes.mid.mysqls.processselect;

import com.vellelia.yes.common.struct.RefObject;

import java.util.Iterator;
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
import net.dallatro.jsqlparser.query.extend.ParseHelper;
import net.dallatro.jsqlparser.schema.Column;
import net.dallatro.jsqlparser.schema.Table;
import net.dallatro.jsqlparser.statement.select.AllColumns;
import net.dallatro.jsqlparser.statement.select.AllTableColumns;
import net.dallatro.jsqlparser.statement.select.FromItem;
import net.dallatro.jsqlparser.statement.select.OrderByElement;
import net.dallatro.jsqlparser.statement.select.OrderByVisitor;
import net.dallatro.jsqlparser.statement.select.PlainSelect;
import net.dallatro.jsqlparser.statement.select.SelectExpressionItem;
import net.dallatro.jsqlparser.statement.select.SelectItemVisitor;
import net.dallatro.jsqlparser.statement.select.SubSelect;

public class ChangeFieldTable implements ExpressionVisitor, ItemsListVisitor, SelectItemVisitor, OrderByVisitor {
	/**
	 * Select whose select list and FROM items are searched for every unqualified column; it is
	 * also printed in the error raised for an alias-less GROUP BY or ORDER BY target.
	 */
	private PlainSelect plainSelect;
	/**
	 * Result slot shared by all visits: after child.accept(this) it holds the node that should
	 * replace that child. Every later visit overwrites it, so a caller must read it before
	 * visiting the next child.
	 */
	Expression expression;
	/**
	 * Chooses the lookup mode in visit(Column); it defaults to false, the FROM-based lookup, and
	 * must be set before accept is called for the select-item mode and the alias rule to apply.
	 */
	boolean isFromGroupByOrderBy;

	public  ChangeFieldTable(PlainSelect subSelect) {
		this.plainSelect = subSelect;

	}

	/**
	 * Literals and NULL are their own result, so a list or parent that swaps in the result keeps
	 * them unchanged.
	 */
	@Override
	public void visit(NullValue nullValue) {
		this.expression = nullValue;
	}

	/**
	 * Parameters are resolved through visit(ExpressionList), which replaces each entry in its
	 * list. If the first parameter is then a call with the same name, ignoring case, the two calls
	 * merge. For example, SUM(col) where col resolves to SUM(amount) first becomes
	 * SUM(SUM(amount)); the inner call becomes the result and the outer one takes its parameters,
	 * so either way SUM(amount) remains.
	 */
	@Override
	public void visit(Function function) {
		if (function.getParameters() != null) {
			function.getParameters().accept(this);

			Object subFunction = function.getParameters().getExpressions().get(0);
			if (subFunction instanceof Function && ((Function) subFunction).getName().equalsIgnoreCase(function.getName())) {
				this.expression = (Expression) subFunction;
				function.setParameters( ((Function) subFunction).getParameters());
			} else {
				this.expression = function;
			}
		} else {
			this.expression = function;
		}
	}

	/**
	 * Only a Column operand is swapped; any other operand was already rewritten in place by its
	 * own visit, and the inverse node itself is the result.
	 */
	@Override
	public void visit(InverseExpression inverseExpression) {
		inverseExpression.getExpression().accept(this);

		if (inverseExpression.getExpression() instanceof Column) {
			this.expression = addParenthesisIfNeed(expression);
			inverseExpression.setExpression(this.expression);
		}

		this.expression = inverseExpression;
	}

	@Override
	public void visit(JdbcParameter jdbcParameter) {
		this.expression = jdbcParameter;

	}

	@Override
	public void visit(DoubleValue doubleValue) {
		this.expression = doubleValue;
	}

	@Override
	public void visit(LongValue longValue) {
		this.expression = longValue;
	}

	@Override
	public void visit(DateValue dateValue) {
		this.expression = dateValue;

	}

	@Override
	public void visit(TimeValue timeValue) {
		this.expression = timeValue;

	}

	@Override
	public void visit(TimestampValue timestampValue) {
		this.expression = timestampValue;

	}

	/**
	 * The inner expression is replaced only when it was a bare column; the parenthesis node stays
	 * the result, so the parent keeps the same object.
	 */
	@Override
	public void visit(Parenthesis parenthesis) {
		parenthesis.getExpression().accept(this);

		if (parenthesis.getExpression() instanceof Column) {
			this.expression = addParenthesisIfNeed(expression);

			parenthesis.setExpression(this.expression);
		}

		this.expression = parenthesis;
	}

	@Override
	public void visit(StringValue stringValue) {
		this.expression = stringValue;

	}

	/**
	 * Left operand first, then right. Each one is visited, and if it was a Column its resolved
	 * form replaces it, wrapped when needed.
	 */
	@Override
	public void visit(Addition addition) {
		addition.getLeftExpression().accept(this);

		// The test looks at the original operand, not at the result, so only column children are
		// swapped and other children keep their identity with edits made inside them.
		if (addition.getLeftExpression() instanceof Column) {

			this.expression = addParenthesisIfNeed(expression);

			addition.setLeftExpression(this.expression);
		}
		addition.getRightExpression().accept(this);
		if (addition.getRightExpression() instanceof Column) {

			this.expression = addParenthesisIfNeed(expression);

			addition.setRightExpression(this.expression);
		}
		this.expression = addition;

	}

	/**
	 * Same left-then-right swap as addition; a column resolving to a - b used as a dividend
	 * becomes (a - b) / c rather than a - b / c.
	 */
	@Override
	public void visit(Division division) {
		division.getLeftExpression().accept(this);
		if (division.getLeftExpression() instanceof Column) {

			this.expression = addParenthesisIfNeed(expression);

			division.setLeftExpression(this.expression);
		}
		division.getRightExpression().accept(this);
		if (division.getRightExpression() instanceof Column) {

			this.expression = addParenthesisIfNeed(expression);

			division.setRightExpression(this.expression);
		}
		this.expression = division;

	}

	/**
	 * Wrapping keeps precedence: in x * 2 where x resolves to a + b, the left operand becomes (a +
	 * b), giving (a + b) * 2.
	 */
	@Override
	public void visit(Multiplication multiplication) {
		multiplication.getLeftExpression().accept(this);
		if (multiplication.getLeftExpression() instanceof Column) {

			this.expression = addParenthesisIfNeed(expression);

			multiplication.setLeftExpression(this.expression);
		}
		multiplication.getRightExpression().accept(this);
		if (multiplication.getRightExpression() instanceof Column) {

			this.expression = addParenthesisIfNeed(expression);

			multiplication.setRightExpression(this.expression);
		}
		this.expression = multiplication;

	}

	@Override
	public void visit(Subtraction subtraction) {
		subtraction.getLeftExpression().accept(this);
		if (subtraction.getLeftExpression() instanceof Column) {

			this.expression = addParenthesisIfNeed(expression);

			subtraction.setLeftExpression(this.expression);
		}
		subtraction.getRightExpression().accept(this);
		if (subtraction.getRightExpression() instanceof Column) {

			this.expression = addParenthesisIfNeed(expression);

			subtraction.setRightExpression(this.expression);
		}
		this.expression = subtraction;

	}

	@Override
	public void visit(Modulo modulo) {
		modulo.getLeftExpression().accept(this);
		if (modulo.getLeftExpression() instanceof Column) {

			this.expression = addParenthesisIfNeed(expression);

			modulo.setLeftExpression(this.expression);
		}
		modulo.getRightExpression().accept(this);
		if (modulo.getRightExpression() instanceof Column) {

			this.expression = addParenthesisIfNeed(expression);

			modulo.setRightExpression(this.expression);
		}
		this.expression = modulo;

	}

	/**
	 * Both sides are only visited, so their own visits rewrite them in place; neither side is
	 * replaced here and the result slot keeps the right side's result.
	 */
	@Override
	public void visit(AndExpression andExpression) {
		andExpression.getLeftExpression().accept(this);

		andExpression.getRightExpression().accept(this);
	}

	@Override
	public void visit(OrExpression orExpression) {
		orExpression.getLeftExpression().accept(this);

		orExpression.getRightExpression().accept(this);
	}

	/**
	 * Resolves only the tested operand; the two range bounds are left as written.
	 */
	@Override
	public void visit(Between between) {
		between.getLeftExpression().accept(this);

		if (between.getLeftExpression() instanceof Column) {

			this.expression = addParenthesisIfNeed(expression);

			between.setLeftExpression(this.expression);
		}
	}

	/**
	 * A qualified column such as t1.id is kept by visit(Column), while an unqualified one on
	 * either side is swapped for its resolved form.
	 */
	@Override
	public void visit(EqualsTo equalsTo) {
		equalsTo.getLeftExpression().accept(this);
		if (equalsTo.getLeftExpression() instanceof Column) {

			this.expression = addParenthesisIfNeed(expression);

			equalsTo.setLeftExpression(this.expression);
		}
		equalsTo.getRightExpression().accept(this);
		if (equalsTo.getRightExpression() instanceof Column) {

			this.expression = addParenthesisIfNeed(expression);

			equalsTo.setRightExpression(this.expression);
		}
	}

	@Override
	public void visit(GreaterThan greaterThan) {
		greaterThan.getLeftExpression().accept(this);
		if (greaterThan.getLeftExpression() instanceof Column) {

			this.expression = addParenthesisIfNeed(expression);

			greaterThan.setLeftExpression(this.expression);
		}
		greaterThan.getRightExpression().accept(this);
		if (greaterThan.getRightExpression() instanceof Column) {

			this.expression = addParenthesisIfNeed(expression);

			greaterThan.setRightExpression(this.expression);
		}
	}

	@Override
	public void visit(GreaterThanEquals greaterThanEquals) {
		greaterThanEquals.getLeftExpression().accept(this);
		if (greaterThanEquals.getLeftExpression() instanceof Column) {

			this.expression = addParenthesisIfNeed(expression);

			greaterThanEquals.setLeftExpression(this.expression);
		}
		greaterThanEquals.getRightExpression().accept(this);
		if (greaterThanEquals.getRightExpression() instanceof Column) {

			this.expression = addParenthesisIfNeed(expression);

			greaterThanEquals.setRightExpression(this.expression);
		}
	}

	/**
	 * The items list goes through visit(ExpressionList), which replaces every entry with its visit
	 * result without adding parentheses.
	 */
	@Override
	public void visit(InExpression inExpression) {
		inExpression.getLeftExpression().accept(this);
		if (inExpression.getLeftExpression() instanceof Column) {

			this.expression = addParenthesisIfNeed(expression);

			inExpression.setLeftExpression(this.expression);
		}
		inExpression.getItemsList().accept(this);
	}

	/**
	 * Each column of the tuple is visited, but no entry of the column list is replaced here.
	 */
	@Override
	public void visit(MultiInExpression multiInExpression) {
		for (Column column: multiInExpression.getColumnList()) {
			column.accept(this);
		}
	}

	@Override
	public void visit(IsNullExpression isNullExpression) {
		isNullExpression.getLeftExpression().accept(this);

		if (isNullExpression.getLeftExpression() instanceof Column) {

			this.expression = addParenthesisIfNeed(expression);

			isNullExpression.setLeftExpression(this.expression);
		}
	}

	/**
	 * Only the left operand can be swapped; the pattern on the right is visited just for edits
	 * made inside it.
	 */
	@Override
	public void visit(LikeExpression likeExpression) {
		likeExpression.getLeftExpression().accept(this);
		if (likeExpression.getLeftExpression() instanceof Column) {

			this.expression = addParenthesisIfNeed(expression);

			likeExpression.setLeftExpression(this.expression);
		}
		likeExpression.getRightExpression().accept(this);
	}

	@Override
	public void visit(MinorThan minorThan) {
		minorThan.getLeftExpression().accept(this);
		if (minorThan.getLeftExpression() instanceof Column) {

			this.expression = addParenthesisIfNeed(expression);

			minorThan.setLeftExpression(this.expression);
		}
		minorThan.getRightExpression().accept(this);
		if (minorThan.getRightExpression() instanceof Column) {

			this.expression = addParenthesisIfNeed(expression);

			minorThan.setRightExpression(this.expression);
		}
	}

	@Override
	public void visit(MinorThanEquals minorThanEquals) {
		minorThanEquals.getLeftExpression().accept(this);
		if (minorThanEquals.getLeftExpression() instanceof Column) {

			this.expression = addParenthesisIfNeed(expression);

			minorThanEquals.setLeftExpression(this.expression);
		}
		minorThanEquals.getRightExpression().accept(this);
		if (minorThanEquals.getRightExpression() instanceof Column) {

			this.expression = addParenthesisIfNeed(expression);

			minorThanEquals.setRightExpression(this.expression);
		}
	}

	@Override
	public void visit(NotEqualsTo notEqualsTo) {
		notEqualsTo.getLeftExpression().accept(this);
		if (notEqualsTo.getLeftExpression() instanceof Column) {

			this.expression = addParenthesisIfNeed(expression);

			notEqualsTo.setLeftExpression(this.expression);
		}
		notEqualsTo.getRightExpression().accept(this);
		if (notEqualsTo.getRightExpression() instanceof Column) {

			this.expression = addParenthesisIfNeed(expression);

			notEqualsTo.setRightExpression(this.expression);
		}
	}

	/**
	 * A column that already names a table is its own result and is not looked up. An unqualified
	 * column also stays the result when the lookup finds nothing.
	 */
	@Override
	public void visit(Column tableColumn) {
		this.expression = tableColumn;

		Table table = tableColumn.getTable();
		if ((table != null) && (table.getName() != null)) {
			return;
		}

		// Out-parameters filled by the lookup: the FROM item and the select holding the match.
		// inFromItem is passed only in the FROM-based mode, so in the other mode it stays null and
		// the sub-select shortcut below cannot apply.
		RefObject<FromItem> inFromItem = new RefObject<FromItem>(null);
		RefObject<PlainSelect> inSelect = new RefObject<PlainSelect>(null);
		Object selectItem = null;
		// The GROUP BY/ORDER BY mode uses the select-item lookup; the other mode uses the
		// FROM-based lookup, which can return a select item, a Column or a table wildcard.
		if (isFromGroupByOrderBy) {
			selectItem = ParseHelper.getParsedSqlUtil().findSelectItemByColumnOrExpression(plainSelect, tableColumn, true, true, inSelect);
		} else {
			selectItem = ParseHelper.getParsedSqlUtil().findObjectByColumnOrExpression(plainSelect, tableColumn, true, inFromItem, inSelect);
		}
		if (selectItem != null) {
			FromItem fromItem = inFromItem.getValue();
			// A match inside a sub-select whose select is marked no-split is not inlined; the
			// column is only qualified with a Table built from the sub-select's alias.
			if ((fromItem instanceof SubSelect) && (inSelect.getValue() != null) && inSelect.getValue().isNoSplit()) {
				tableColumn.setTable(new Table(null, fromItem.getAlias()));
				return;
			}

			if ((selectItem instanceof SelectExpressionItem)) {
				// A computed select item, neither a Column nor a constant, is referenced by its
				// alias instead of being copied. For example, ORDER BY total with SELECT a + b AS
				// total gives ORDER BY total as a bare column. An item without an alias makes this
				// throw a RuntimeException that carries the column, the item and the select.
				if ((isFromGroupByOrderBy) && !(((SelectExpressionItem) selectItem).getExpression() instanceof Column)
						&& !ParseHelper.getParsedSqlUtil().isConstant(((SelectExpressionItem) selectItem).getExpression())) {
					if (((SelectExpressionItem) selectItem).getAlias() == null) {
						throw new RuntimeException("分库出错，分组或排序字段" + tableColumn + "指向的查询项" + selectItem + "没有别名，不支持。" + "\n" + "注：后续的SQL可能不是原始SQL。" + "\n" + plainSelect);
					}
					expression = new Column(null, ((SelectExpressionItem) selectItem).getAlias());
				} else {
					// In every other case the item's expression goes in through cloneExpression;
					// for example, x defined as a + b AS x becomes a + b here.
					this.expression = ParseHelper.getParsedSqlUtil().cloneExpression(((SelectExpressionItem) selectItem).getExpression());
				}
			} else if (selectItem instanceof Column) {
				this.expression = ParseHelper.getParsedSqlUtil().cloneExpression((Column)selectItem);
			} else if (selectItem instanceof AllTableColumns) {
				// A match found through t.* keeps the column name and takes the wildcard's table;
				// for example, price becomes t.price.
				expression = new Column(((AllTableColumns) selectItem).getTable(), tableColumn.getColumnName());
			}
		}
	}

	/**
	 * Left empty, so a sub-query reached from EXISTS, ANY, ALL or a select item is not rewritten
	 * and the result slot is not updated.
	 */
	@Override
	public void visit(SubSelect subSelect) {

	}

	/**
	 * The switch expression and WHEN conditions are visited only for edits made inside them. THEN
	 * results are swapped by visit(WhenClause) and the ELSE result here, both wrapped when needed.
	 */
	@Override
	public void visit(CaseExpression caseExpression) {
		Expression expr = caseExpression.getSwitchExpression();
		if (expr != null) {
			expr.accept(this);
		}

		List clauses = caseExpression.getWhenClauses();
		Iterator iter = clauses.iterator();
		while (iter.hasNext()) {
			Expression exp = (Expression) iter.next();
			exp.accept(this);
		}

		Expression elseExp = caseExpression.getElseExpression();
		if (elseExp != null) {
			elseExp.accept(this);
			if (elseExp instanceof Column) {
				caseExpression.setElseExpression(addParenthesisIfNeed(this.expression));
			}
		}
		this.expression = caseExpression;
	}

	/**
	 * The WHEN condition is never replaced as a whole; only a bare column in THEN is swapped for
	 * its resolved form.
	 */
	@Override
	public void visit(WhenClause whenClause) {
		whenClause.getWhenExpression().accept(this);
		whenClause.getThenExpression().accept(this);
		if (whenClause.getThenExpression() instanceof Column) {

			this.expression = addParenthesisIfNeed(expression);

			whenClause.setThenExpression(this.expression);
		}
	}

	/**
	 * A sub-select on the right side is left unchanged because visit(SubSelect) is empty.
	 */
	@Override
	public void visit(ExistsExpression existsExpression) {
		existsExpression.getRightExpression().accept(this);
	}

	/**
	 * The cast picks the ExpressionVisitor overload of accept, which lands in the empty
	 * visit(SubSelect).
	 */
	@Override
	public void visit(AllComparisonExpression allComparisonExpression) {
		allComparisonExpression.GetSubSelect().accept((ExpressionVisitor) this);
	}

	@Override
	public void visit(AnyComparisonExpression anyComparisonExpression) {
		anyComparisonExpression.GetSubSelect().accept((ExpressionVisitor) this);
	}

	/**
	 * Same left-then-right swap as addition, with a resolved a + b wrapped as (a + b) before it
	 * joins the concatenation.
	 */
	@Override
	public void visit(Concat concat) {
		concat.getLeftExpression().accept(this);
		if (concat.getLeftExpression() instanceof Column) {

			this.expression = addParenthesisIfNeed(expression);

			concat.setLeftExpression(this.expression);
		}
		concat.getRightExpression().accept(this);
		if (concat.getRightExpression() instanceof Column) {

			this.expression = addParenthesisIfNeed(expression);

			concat.setRightExpression(this.expression);
		}
		this.expression = concat;
	}

	@Override
	public void visit(Matches matches) {
		matches.getLeftExpression().accept(this);
		if (matches.getLeftExpression() instanceof Column) {

			this.expression = addParenthesisIfNeed(expression);

			matches.setLeftExpression(this.expression);
		}
		matches.getRightExpression().accept(this);
		if (matches.getRightExpression() instanceof Column) {

			this.expression = addParenthesisIfNeed(expression);

			matches.setRightExpression(this.expression);
		}
	}

	/**
	 * The bitwise operators follow the same left-then-right swap, and the operator node itself is
	 * left as the result.
	 */
	@Override
	public void visit(BitwiseAnd bitwiseAnd) {
		bitwiseAnd.getLeftExpression().accept(this);
		if (bitwiseAnd.getLeftExpression() instanceof Column) {

			this.expression = addParenthesisIfNeed(expression);

			bitwiseAnd.setLeftExpression(this.expression);
		}
		bitwiseAnd.getRightExpression().accept(this);
		if (bitwiseAnd.getRightExpression() instanceof Column) {

			this.expression = addParenthesisIfNeed(expression);

			bitwiseAnd.setRightExpression(this.expression);
		}
		this.expression = bitwiseAnd;
	}

	@Override
	public void visit(BitwiseOr bitwiseOr) {
		bitwiseOr.getLeftExpression().accept(this);
		if (bitwiseOr.getLeftExpression() instanceof Column) {

			this.expression = addParenthesisIfNeed(expression);

			bitwiseOr.setLeftExpression(this.expression);
		}
		bitwiseOr.getRightExpression().accept(this);
		if (bitwiseOr.getRightExpression() instanceof Column) {

			this.expression = addParenthesisIfNeed(expression);

			bitwiseOr.setRightExpression(this.expression);
		}
		this.expression = bitwiseOr;
	}

	@Override
	public void visit(BitwiseXor bitwiseXor) {
		bitwiseXor.getLeftExpression().accept(this);
		if (bitwiseXor.getLeftExpression() instanceof Column) {

			this.expression = addParenthesisIfNeed(expression);

			bitwiseXor.setLeftExpression(this.expression);
		}
		bitwiseXor.getRightExpression().accept(this);
		if (bitwiseXor.getRightExpression() instanceof Column) {

			this.expression = addParenthesisIfNeed(expression);

			bitwiseXor.setRightExpression(this.expression);
		}
		this.expression = bitwiseXor;
	}

	/**
	 * Replaces every entry, column or not, with its visit result, editing the list in place, so
	 * function parameters and IN lists get replacements without parentheses. The local variable
	 * shadows the field, which is why the result is read as this.expression.
	 */
	@Override
	public void visit(ExpressionList expressionList) {
		List<Expression> expressions = expressionList.getExpressions();
		for (int i = 0; i < expressions.size(); i++) {
			Expression expression = expressions.get(i);
			expression.accept(this);
			expressions.set(i, this.expression);
		}
	}

	/**
	 * Wildcards in the select list, * and t.*, are left as written.
	 */
	@Override
	public void visit(AllColumns allColumns) {
		
	}

	@Override
	public void visit(AllTableColumns allTableColumns) {
		
	}

	/**
	 * Resolves the item's expression and keeps the output name of an unaliased column. For
	 * example, SELECT price where price resolves to amount becomes SELECT amount AS price, while a
	 * result still named price gets no alias.
	 */
	@Override
	public void visit(SelectExpressionItem selectExpressionItem) {
		// An alias is needed only when none is set (null or empty) and the expression is a bare
		// column or an inverse of one.
		boolean needAddAlias = ((selectExpressionItem.getAlias() == null) || (selectExpressionItem.getAlias().length() == 0))
				&& ((selectExpressionItem.getExpression() instanceof Column) || (selectExpressionItem.getExpression() instanceof InverseExpression));

		// The original column name is captured before visiting because the visit below may replace
		// that column.
		String alias = null;
		Column oldColumn = null;
		if (needAddAlias) {
			if ((selectExpressionItem.getExpression() instanceof InverseExpression)) {
				oldColumn = (Column) ((InverseExpression) selectExpressionItem.getExpression()).getExpression();
				alias = oldColumn.getColumnName();
			} else if ((selectExpressionItem.getExpression() instanceof Column)) {
				oldColumn = (Column) selectExpressionItem.getExpression();
				alias = oldColumn.getColumnName();
			}
		}

		selectExpressionItem.getExpression().accept(this);
		// A Column is replaced unless the result is a SubSelect; an InverseExpression was already
		// edited in place by its own visit.
		if ((selectExpressionItem.getExpression() instanceof Column) && !(this.expression instanceof SubSelect)) {
			selectExpressionItem.setExpression(this.expression);
		}

		if (needAddAlias) {
			// isSameColumn stays false when the expression is no longer a column, for example
			// price resolved to a + b, so the alias price is added. Names are compared ignoring
			// case, so PRICE resolving to price adds no alias.
			boolean isSameColumn = false;
			if ((selectExpressionItem.getExpression() instanceof InverseExpression)
					&& (((InverseExpression) selectExpressionItem.getExpression()).getExpression() instanceof Column)) {
				isSameColumn = oldColumn.getColumnName().equalsIgnoreCase(((Column) ((InverseExpression) selectExpressionItem.getExpression()).getExpression()).getColumnName());
			} else if ((selectExpressionItem.getExpression() instanceof Column)) {
				isSameColumn = oldColumn.getColumnName().equalsIgnoreCase(((Column) selectExpressionItem.getExpression()).getColumnName());
			}
			if (!isSameColumn) {
				selectExpressionItem.setAlias(alias);
			}
		}
	}

	/**
	 * The resolved form of a bare column replaces it without parentheses; any other ORDER BY
	 * expression is only edited in place.
	 */
	@Override
	public void visit(OrderByElement orderByElement) {
		orderByElement.getExpression().accept(this);
		if (orderByElement.getExpression() instanceof Column) {
			orderByElement.setExpression(this.expression);
		}
	}

	/**
	 * Any BinaryExpression, such as a + b, and any CASE is wrapped so the replacement keeps its
	 * grouping inside the parent; columns, literals and functions are returned as they are.
	 */
	private static Expression addParenthesisIfNeed(Expression exp) {
		if ((exp instanceof BinaryExpression) || (exp instanceof CaseExpression)) {
			return new Parenthesis(exp);
		}
		return exp;
	}
}
