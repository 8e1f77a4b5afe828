/*
 * Base for a changed FROM item: it holds the original PlainSelect, an append flag that can only be
 * switched on, and a GROUP BY/ORDER BY flag, and leaves column mapping in checkColumn to
 * subclasses.
 */
package com.vellelia.yes.mid.mysqls.processselect;

import net.dallatro.jsqlparser.expression.Expression;
import net.dallatro.jsqlparser.schema.Column;
import net.dallatro.jsqlparser.statement.select.PlainSelect;

public abstract class ChangedFromItem {
	
	boolean isAppend = false;
	
	final PlainSelect orgPlainSelect;/*原始plainSelect*/
	
	public boolean isFromGroupByOrderBy;

	public  ChangedFromItem(PlainSelect plainSelect) {
		this.orgPlainSelect = plainSelect;
	}
	
	public boolean isAppend() {
		return isAppend;
	}
	
	public void setAppend() {
		isAppend = true;
	}
	
	public abstract Expression checkColumn(Column column, PlainSelect plainSelect);

}
