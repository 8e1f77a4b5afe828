/*
 * Integer literal keeping both the parsed long and its text, which toString returns unchanged.
 */
package net.dallatro.jsqlparser.expression;

import net.dallatro.jsqlparser.base.AbstractSqlElement;

/** An integer literal; prints the text it was made from. */
public class LongValue extends AbstractSqlElement implements Expression {

	private long value;
	private String stringValue;

	public LongValue(String value) {
		String val = value.trim();
		// A leading plus is dropped, so "+007" gives value 7 and prints 007.
		if (val.startsWith("+"))
			val = val.substring(1);
		// Text that is not an integer, or is outside the long range, throws NumberFormatException.
		this.value = Long.parseLong(val);
		this.stringValue = val;
	}

	public LongValue(long value) {
		this.value = value;
		this.stringValue = String.valueOf(value);
	}

	@Override
	public void accept(ExpressionVisitor expressionVisitor) {
		expressionVisitor.visit(this);
	}

	public long getValue() {
		return value;
	}

	public void setValue(long value) {
		this.value = value;
		this.stringValue = String.valueOf(value);
	}

	public String getStringValue() {
		return stringValue;
	}

	public void setStringValue(String string) {
		// Only the printed text changes here; the value stays as it was, so the two can disagree.
		stringValue = string;
	}

	@Override
	public String toString() {
		return stringValue;
	}
}
