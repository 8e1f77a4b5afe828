/*
 * Turns an expression tree back into SQL text by appending to a shared StringBuffer as it visits
 * each node. Each compound node writes its own keywords and punctuation and sends its children
 * back through accept(this), so output follows the tree left to right and subclass overrides run
 * for nested nodes too. Sub-selects go to a SelectVisitor; when none was supplied, a
 * SelectDeParser over the same buffer is made on demand. The buffer is shared with the caller, who
 * reads or swaps it through getBuffer and setBuffer.
 */
package net.dallatro.jsqlparser.util.deparser;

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
import net.dallatro.jsqlparser.expression.operators.relational.MultiExpressionList;
import net.dallatro.jsqlparser.expression.operators.relational.MultiInExpression;
import net.dallatro.jsqlparser.expression.operators.relational.NotEqualsTo;
import net.dallatro.jsqlparser.schema.Column;
import net.dallatro.jsqlparser.statement.select.SelectVisitor;
import net.dallatro.jsqlparser.statement.select.SubSelect;

/**
 * Writes an expression as SQL into buffer, the same text as toString(). Children are written
 * through accept(this), so a subclass sees every node (and every "?" in text order).
 */
public class ExpressionDeParser implements ExpressionVisitor, ItemsListVisitor {

	/**
	 * All output goes here; the no-argument constructor leaves it null, so setBuffer must be
	 * called before any visit.
	 */
	protected StringBuffer buffer;
	/**
	 * Receives sub-select bodies; if it is still null at the first sub-select, visit(SubSelect)
	 * fills it with a SelectDeParser of its own.
	 */
	protected SelectVisitor selectVisitor;
	/**
	 * When true, an ExpressionList is wrapped in parentheses; subclasses can clear it so the items
	 * are written bare.
	 */
	protected boolean useBracketsInExprList = true;
	// The select deparser made here when none was given; it follows this buffer.
	private SelectDeParser ownSelectDeParser;

	public ExpressionDeParser() {
	}

	public ExpressionDeParser(SelectVisitor selectVisitor, StringBuffer buffer) {
		this.selectVisitor = selectVisitor;
		this.buffer = buffer;
	}

	public StringBuffer getBuffer() {
		return buffer;
	}

	public void setBuffer(StringBuffer buffer) {
		this.buffer = buffer;
	}

	public SelectVisitor getSelectVisitor() {
		return selectVisitor;
	}

	/**
	 * A visitor set here is used as given, and its buffer is not synced with this one; only the
	 * self-made SelectDeParser follows setBuffer.
	 */
	public void setSelectVisitor(SelectVisitor selectVisitor) {
		this.selectVisitor = selectVisitor;
	}

	protected void visitBinaryExpression(BinaryExpression expression, String operator) {
		// Example: an EqualsTo with not set, left a and right 1, gives "NOT a = 1"; the NOT covers
		// the whole comparison text and no parentheses are added.
		if (expression.isNot()) {
			buffer.append("NOT ");
		}
		expression.getLeftExpression().accept(this);
		buffer.append(' ').append(operator).append(' ');
		expression.getRightExpression().accept(this);
	}

	private void binary(BinaryExpression expression) {
		// The operator text comes from the node itself, so every simple binary operator shares
		// this one path.
		visitBinaryExpression(expression, expression.getStringExpression());
	}

	@Override
	public void visit(NullValue nullValue) {
		buffer.append("NULL");
	}

	@Override
	public void visit(Function function) {
		// Escaped functions are wrapped as {fn name(...)}.
		if (function.isEscaped()) {
			buffer.append("{fn ");
		}
		buffer.append(function.getName()).append('(');
		// The * form ignores any parameters, DISTINCT, ORDER BY and separator.
		if (function.isAllColumns()) {
			buffer.append('*');
		} else if (function.getParameters() != null) {
			if (function.isDistinct()) {
				buffer.append("DISTINCT ");
			}
			writeList(function.getParameters().getExpressions());
			if (function.getOrderByList() != null) {
				buffer.append(" ORDER BY ");
				writeList(function.getOrderByList().getExpressions());
			}
			if (function.getSeparator() != null) {
				// The separator is appended exactly as stored, with no quoting added here; for
				// example, a separator stored as ',' gives "GROUP_CONCAT(DISTINCT a ORDER BY b
				// SEPARATOR ',')".
				buffer.append(" SEPARATOR ").append(function.getSeparator());
			}
		}
		buffer.append(')');
		if (function.isEscaped()) {
			buffer.append('}');
		}
	}

	/** Expressions separated by ", ", each through accept(this). */
	protected void writeList(List<?> expressions) {
		// A null list writes nothing, for example leaving an empty argument list.
		if (expressions == null) {
			return;
		}
		boolean first = true;
		// Elements must be Expressions, because each one is cast before accept(this).
		for (Object e : expressions) {
			if (!first) {
				buffer.append(", ");
			}
			first = false;
			((Expression) e).accept(this);
		}
	}

	@Override
	public void visit(InverseExpression inverseExpression) {
		// Written with no space: an inverse of column a prints as -a, and one of a parenthesized
		// sum prints as -(a + b).
		buffer.append('-');
		inverseExpression.getExpression().accept(this);
	}

	@Override
	public void visit(JdbcParameter jdbcParameter) {
		// Any JdbcParameter node prints as a bare ?.
		buffer.append('?');
	}

	@Override
	public void visit(DoubleValue doubleValue) {
		// Literal nodes print through their own toString, so their quoting and number formats are
		// decided by the node classes.
		buffer.append(doubleValue.toString());
	}

	@Override
	public void visit(LongValue longValue) {
		buffer.append(longValue.toString());
	}

	@Override
	public void visit(DateValue dateValue) {
		buffer.append(dateValue.toString());
	}

	@Override
	public void visit(TimeValue timeValue) {
		buffer.append(timeValue.toString());
	}

	@Override
	public void visit(TimestampValue timestampValue) {
		buffer.append(timestampValue.toString());
	}

	@Override
	public void visit(Parenthesis parenthesis) {
		// Example: a negated parenthesis around a OR b gives "NOT (a OR b)".
		if (parenthesis.isNot()) {
			buffer.append("NOT ");
		}
		buffer.append('(');
		parenthesis.getExpression().accept(this);
		buffer.append(')');
	}

	@Override
	public void visit(StringValue stringValue) {
		buffer.append(stringValue.toString());
	}

	@Override
	public void visit(Addition addition) {
		binary(addition);
	}

	@Override
	public void visit(Division division) {
		binary(division);
	}

	@Override
	public void visit(Multiplication multiplication) {
		binary(multiplication);
	}

	@Override
	public void visit(Subtraction subtraction) {
		binary(subtraction);
	}

	@Override
	public void visit(Modulo modulo) {
		binary(modulo);
	}

	@Override
	public void visit(AndExpression andExpression) {
		binary(andExpression);
	}

	@Override
	public void visit(OrExpression orExpression) {
		binary(orExpression);
	}

	@Override
	public void visit(Between between) {
		// Example: x, start 1 and end 5 with not set give "x NOT BETWEEN 1 AND 5".
		between.getLeftExpression().accept(this);
		buffer.append(between.isNot() ? " NOT BETWEEN " : " BETWEEN ");
		between.getBetweenExpressionStart().accept(this);
		buffer.append(" AND ");
		between.getBetweenExpressionEnd().accept(this);
	}

	@Override
	public void visit(EqualsTo equalsTo) {
		binary(equalsTo);
	}

	@Override
	public void visit(GreaterThan greaterThan) {
		binary(greaterThan);
	}

	@Override
	public void visit(GreaterThanEquals greaterThanEquals) {
		binary(greaterThanEquals);
	}

	@Override
	public void visit(InExpression inExpression) {
		inExpression.getLeftExpression().accept(this);
		buffer.append(inExpression.isNot() ? " NOT IN " : " IN ");
		// The list is written through its own accept, which for a SubSelect lands in
		// visit(SubSelect); any parentheses come from that visit method, not from here.
		inExpression.getItemsList().accept(this);
	}

	@Override
	public void visit(MultiInExpression multiInExpression) {
		// Example: columns a and b with value rows 1, 2 and 3, 4 give "(a, b) IN ((1, 2), (3,
		// 4))".
		buffer.append('(');
		writeList(multiInExpression.getColumnList());
		buffer.append(multiInExpression.isNot() ? ") NOT IN " : ") IN ");
		// A sub-select replaces the value rows entirely; it is called through visit, so a subclass
		// override of visit(SubSelect) still runs.
		if (multiInExpression.getSubSelect() != null) {
			visit(multiInExpression.getSubSelect());
			return;
		}
		buffer.append('(');
		boolean first = true;
		for (List<Expression> row : multiInExpression.getValuesList()) {
			if (!first) {
				buffer.append(", ");
			}
			first = false;
			buffer.append('(');
			writeList(row);
			buffer.append(')');
		}
		buffer.append(')');
	}

	@Override
	public void visit(IsNullExpression isNullExpression) {
		isNullExpression.getLeftExpression().accept(this);
		// The NOT is placed after IS, as in "x IS NOT NULL", not before the operand.
		buffer.append(isNullExpression.isNot() ? " IS NOT NULL" : " IS NULL");
	}

	@Override
	public void visit(LikeExpression likeExpression) {
		likeExpression.getLeftExpression().accept(this);
		buffer.append(likeExpression.isNot() ? " NOT LIKE " : " LIKE ");
		likeExpression.getRightExpression().accept(this);
		if (likeExpression.getEscape() != null) {
			// The escape is wrapped in single quotes here; for example, an escape stored as !
			// gives "a LIKE 'x!%' ESCAPE '!'".
			buffer.append(" ESCAPE '").append(likeExpression.getEscape()).append('\'');
		}
	}

	@Override
	public void visit(MinorThan minorThan) {
		binary(minorThan);
	}

	@Override
	public void visit(MinorThanEquals minorThanEquals) {
		binary(minorThanEquals);
	}

	@Override
	public void visit(NotEqualsTo notEqualsTo) {
		binary(notEqualsTo);
	}

	@Override
	public void visit(Column column) {
		// Written exactly as getWholeColumnName returns it, with no quoting added here.
		buffer.append(column.getWholeColumnName());
	}

	@Override
	public void visit(SubSelect subSelect) {
		// First sub-select with no visitor: a SelectDeParser is made from this deparser and the
		// current buffer, and kept for later sub-selects.
		if (selectVisitor == null) {
			ownSelectDeParser = new SelectDeParser(this, buffer);
			selectVisitor = ownSelectDeParser;
		}
		// setBuffer may have swapped the buffer since the own deparser was made, so it is
		// re-pointed before each use; a visitor supplied from outside is left as it is.
		if (selectVisitor == ownSelectDeParser) {
			ownSelectDeParser.setBuffer(buffer);
		}
		if (selectVisitor instanceof SelectDeParser) {
			// So that an override of visit(SubSelect) sees sub-selects inside expressions too.
			((SelectDeParser) selectVisitor).visit(subSelect);
			return;
		}
		buffer.append('(');
		// Fallback for other SelectVisitors: the parentheses and alias are written here, and they
		// only enclose the body if that visitor writes to this same buffer.
		subSelect.getSelectBody().accept(selectVisitor);
		buffer.append(')');
		if (subSelect.getAlias() != null) {
			buffer.append(' ').append(subSelect.getAlias());
		}
	}

	@Override
	public void visit(CaseExpression caseExpression) {
		// Example: switch x, WHEN 1 THEN 'a' and ELSE 'b' give "CASE x WHEN 1 THEN 'a' ELSE 'b'
		// END"; each part is followed by one space, so a case with no parts prints "CASE END".
		buffer.append("CASE ");
		if (caseExpression.getSwitchExpression() != null) {
			caseExpression.getSwitchExpression().accept(this);
			buffer.append(' ');
		}
		if (caseExpression.getWhenClauses() != null) {
			for (WhenClause when : caseExpression.getWhenClauses()) {
				when.accept(this);
				buffer.append(' ');
			}
		}
		if (caseExpression.getElseExpression() != null) {
			buffer.append("ELSE ");
			caseExpression.getElseExpression().accept(this);
			buffer.append(' ');
		}
		buffer.append("END");
	}

	@Override
	public void visit(WhenClause whenClause) {
		buffer.append("WHEN ");
		whenClause.getWhenExpression().accept(this);
		buffer.append(" THEN ");
		whenClause.getThenExpression().accept(this);
	}

	@Override
	public void visit(ExistsExpression existsExpression) {
		// The keyword is written here, and the right expression supplies the rest of the text,
		// such as a sub-select in parentheses.
		buffer.append(existsExpression.isNot() ? "NOT EXISTS " : "EXISTS ");
		existsExpression.getRightExpression().accept(this);
	}

	@Override
	public void visit(AllComparisonExpression allComparisonExpression) {
		buffer.append("ALL ");
		// The sub-select is written through visit(SubSelect), so ALL is followed by whatever that
		// method prints, for example "ALL (SELECT ...)" on the fallback path.
		visit(allComparisonExpression.GetSubSelect());
	}

	@Override
	public void visit(AnyComparisonExpression anyComparisonExpression) {
		buffer.append("ANY ");
		visit(anyComparisonExpression.GetSubSelect());
	}

	@Override
	public void visit(Concat concat) {
		binary(concat);
	}

	@Override
	public void visit(Matches matches) {
		binary(matches);
	}

	@Override
	public void visit(BitwiseAnd bitwiseAnd) {
		binary(bitwiseAnd);
	}

	@Override
	public void visit(BitwiseOr bitwiseOr) {
		binary(bitwiseOr);
	}

	@Override
	public void visit(BitwiseXor bitwiseXor) {
		binary(bitwiseXor);
	}

	@Override
	public void visit(ExpressionList expressionList) {
		// Example: items 1 and 2 give "(1, 2)" with the flag on and "1, 2" with it off.
		if (useBracketsInExprList) {
			buffer.append('(');
		}
		writeList(expressionList.getExpressions());
		if (useBracketsInExprList) {
			buffer.append(')');
		}
	}

	@Override
	public void visit(MultiExpressionList multiExprList) {
		boolean first = true;
		// Only the separating ", " is written here; no outer brackets are added, so any
		// parentheses around a row come from how the row writes itself.
		for (ExpressionList row : multiExprList.getExprList()) {
			if (!first) {
				buffer.append(", ");
			}
			first = false;
			row.accept(this);
		}
	}
}
