package net.dallatro.jsqlparser.expression;

import java.sql.Time;

import net.dallatro.jsqlparser.base.AbstractSqlElement;

/** JDBC escape literal {t 'hh:mm:ss'}. */
public class TimeValue extends AbstractSqlElement implements Expression {

	private Time value;

	public TimeValue(Time value) {
		this.value = value;
	}

	/** From the text between the quotes; IllegalArgumentException when it is malformed. */
	public TimeValue(String value) {
		this.value = Time.valueOf(value.trim());
	}

	@Override
	public void accept(ExpressionVisitor expressionVisitor) {
		expressionVisitor.visit(this);
	}

	public Time getValue() {
		return value;
	}

	public void setValue(Time value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return "{t '" + value + "'}";
	}
}
