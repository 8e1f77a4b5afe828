/*
 * Decimal literal that keeps both its parsed double and its source text, and prints the text.
 */
package net.dallatro.jsqlparser.expression;

import net.dallatro.jsqlparser.base.AbstractSqlElement;

/** A decimal literal; prints the text it was made from. */
public class DoubleValue extends AbstractSqlElement implements Expression {

	private double value;
	private String stringValue;

	public DoubleValue(String value) {
		String val = value.trim();
		// A leading plus is stripped from both value and text, so " +1.50 " gives value 1.5 and
		// prints 1.50.
		if (val.startsWith("+"))
			val = val.substring(1);
		// Malformed text throws NumberFormatException.
		this.value = Double.parseDouble(val);
		this.stringValue = val;
	}

	@Override
	public void accept(ExpressionVisitor expressionVisitor) {
		expressionVisitor.visit(this);
	}

	public double getValue() {
		return value;
	}

	public void setValue(double value) {
		this.value = value;
		// After setValue the text is the Java form, so 2 prints as 2.0.
		this.stringValue = String.valueOf(value);
	}

	public String getStringValue() {
		return stringValue;
	}

	@Override
	public String toString() {
		return stringValue;
	}
}
