package net.dallatro.jsqlparser.expression;

import net.dallatro.jsqlparser.base.AbstractSqlElement;

/** A string literal. value is the content without quotes; toString quotes it and doubles inner quotes. */
public class StringValue extends AbstractSqlElement implements Expression {

	private String value;

	public StringValue(String value) {
		this.value = value;
	}

	@Override
	public void accept(ExpressionVisitor expressionVisitor) {
		expressionVisitor.visit(this);
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return "'" + (value == null ? "" : value.replace("'", "''")) + "'";
	}
}
