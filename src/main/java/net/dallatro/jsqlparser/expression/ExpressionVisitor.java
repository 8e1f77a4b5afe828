/*
 * Double-dispatch target for expression nodes. Each node's accept calls visit with itself, so Java
 * picks the overload for that node's class and an implementation handles each kind in its own
 * method. Unlike the IElementVisitor walk, nothing here descends into children; a visit method
 * that needs the parts calls accept on them itself. A new node kind needs its own overload here,
 * which every implementation then has to provide.
 */
package net.dallatro.jsqlparser.expression;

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
import net.dallatro.jsqlparser.expression.operators.relational.GreaterThan;
import net.dallatro.jsqlparser.expression.operators.relational.GreaterThanEquals;
import net.dallatro.jsqlparser.expression.operators.relational.InExpression;
import net.dallatro.jsqlparser.expression.operators.relational.IsNullExpression;
import net.dallatro.jsqlparser.expression.operators.relational.LikeExpression;
import net.dallatro.jsqlparser.expression.operators.relational.Matches;
import net.dallatro.jsqlparser.expression.operators.relational.MinorThan;
import net.dallatro.jsqlparser.expression.operators.relational.MinorThanEquals;
import net.dallatro.jsqlparser.expression.operators.relational.MultiInExpression;
import net.dallatro.jsqlparser.expression.operators.relational.NotEqualsTo;
import net.dallatro.jsqlparser.schema.Column;
import net.dallatro.jsqlparser.statement.select.SubSelect;

public interface ExpressionVisitor {

	void visit(NullValue nullValue);

	void visit(Function function);

	/**
	 * Called for unary minus; the operand is reached through getExpression.
	 */
	void visit(InverseExpression inverseExpression);

	/**
	 * The parameter's place among the statement's placeholders is on the node itself.
	 */
	void visit(JdbcParameter jdbcParameter);

	/**
	 * Decimal and integer literal nodes hold both the parsed number and the text they print.
	 */
	void visit(DoubleValue doubleValue);

	void visit(LongValue longValue);

	void visit(DateValue dateValue);

	void visit(TimeValue timeValue);

	void visit(TimestampValue timestampValue);

	/**
	 * The node carries its own NOT flag, which the visitor has to check.
	 */
	void visit(Parenthesis parenthesis);

	void visit(StringValue stringValue);

	void visit(Addition addition);

	void visit(Division division);

	void visit(Multiplication multiplication);

	void visit(Subtraction subtraction);

	void visit(Modulo modulo);

	void visit(AndExpression andExpression);

	void visit(OrExpression orExpression);

	void visit(Between between);

	void visit(EqualsTo equalsTo);

	void visit(GreaterThan greaterThan);

	void visit(GreaterThanEquals greaterThanEquals);

	void visit(InExpression inExpression);

	void visit(MultiInExpression multiInExpression);

	void visit(IsNullExpression isNullExpression);

	void visit(LikeExpression likeExpression);

	void visit(MinorThan minorThan);

	void visit(MinorThanEquals minorThanEquals);

	void visit(NotEqualsTo notEqualsTo);

	/**
	 * Column and SubSelect come from other packages but are dispatched the same way.
	 */
	void visit(Column column);

	void visit(SubSelect subSelect);

	/**
	 * Accepting a CaseExpression reaches only this overload; its WhenClause items reach the next
	 * one only when an implementation calls accept on them.
	 */
	void visit(CaseExpression caseExpression);

	void visit(WhenClause whenClause);

	void visit(ExistsExpression existsExpression);

	/**
	 * ALL and ANY nodes expose their sub-select through GetSubSelect, with a capital G.
	 */
	void visit(AllComparisonExpression allComparisonExpression);

	void visit(AnyComparisonExpression anyComparisonExpression);

	void visit(Concat concat);

	void visit(Matches matches);

	void visit(BitwiseAnd bitwiseAnd);

	void visit(BitwiseOr bitwiseOr);

	void visit(BitwiseXor bitwiseXor);
}
