package com.vellelia.yes.mid.mysqls.processselect;

import net.dallatro.jsqlparser.expression.operators.relational.InExpression;
import net.dallatro.jsqlparser.schema.Column;

/**
 * An IN condition to place into the select that owns its left column.
 */
class ColumnAndInExpression {
	Column leftColumn;
	InExpression inExp;

	ColumnAndInExpression(Column leftColumn, InExpression inExp) {
		this.leftColumn = leftColumn;
		this.inExp = inExp;
	}
}
