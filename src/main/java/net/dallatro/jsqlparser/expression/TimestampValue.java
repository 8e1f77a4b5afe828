package net.dallatro.jsqlparser.expression;

import java.sql.Timestamp;

import net.dallatro.jsqlparser.base.AbstractSqlElement;

/** JDBC escape literal {ts 'yyyy-mm-dd hh:mm:ss[.f...]'}. */
public class TimestampValue extends AbstractSqlElement implements Expression {

	private Timestamp value;

	public TimestampValue(Timestamp value) {
		this.value = value;
	}

	/** From the text between the quotes; IllegalArgumentException when it is malformed. */
	public TimestampValue(String value) {
		this.value = Timestamp.valueOf(value.trim());
	}

	@Override
	public void accept(ExpressionVisitor expressionVisitor) {
		expressionVisitor.visit(this);
	}

	public Timestamp getValue() {
		return value;
	}

	public void setValue(Timestamp value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return "{ts '" + value + "'}";
	}
}
