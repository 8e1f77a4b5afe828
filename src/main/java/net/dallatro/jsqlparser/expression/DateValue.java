package net.dallatro.jsqlparser.expression;

import java.sql.Date;

import net.dallatro.jsqlparser.base.AbstractSqlElement;

/** JDBC escape literal {d 'yyyy-mm-dd'}. */
public class DateValue extends AbstractSqlElement implements Expression {

	private Date value;

	public DateValue(Date value) {
		this.value = value;
	}

	/** From the text between the quotes; IllegalArgumentException when it is malformed. */
	public DateValue(String value) {
		this.value = Date.valueOf(value.trim());
	}

	@Override
	public void accept(ExpressionVisitor expressionVisitor) {
		expressionVisitor.visit(this);
	}

	public Date getValue() {
		return value;
	}

	public void setValue(Date value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return "{d '" + value + "'}";
	}
}
