package net.dallatro.jsqlparser.statement.select;

import net.dallatro.jsqlparser.base.ISqlElement;

/** Table, SubSelect or SubJoin. */
public interface FromItem extends ISqlElement {
	void accept(FromItemVisitor fromItemVisitor);

	String getAlias();

	void setAlias(String alias);

	// Table and SubSelect record the Join whose right item they are; SubJoin takes its inner join here.
	void setJoin(Join join);
}
