package com.vellelia.yes.mid.mysqls.processselect;

import java.util.List;

import net.dallatro.jsqlparser.expression.BinaryExpression;
import net.dallatro.jsqlparser.statement.select.FromItem;
import net.dallatro.jsqlparser.statement.select.Join;

/**
 * An IN group whose values must be read by a second query (subQuery) before the main one.
 */
class TwiceQueryInValue {
	BinaryExpression keyExpression;
	List<FromItem> subInTableGroup;
	List<Join> subJoinGroup;
	SubQuery subQuery;

	TwiceQueryInValue(BinaryExpression keyExpression, List<FromItem> subInTableGroup, List<Join> subJoinGroup) {
		this.keyExpression = keyExpression;
		this.subInTableGroup = subInTableGroup;
		this.subJoinGroup = subJoinGroup;
	}
}
