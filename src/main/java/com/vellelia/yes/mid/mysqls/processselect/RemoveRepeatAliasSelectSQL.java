/*
 * Strips repeated table aliases from a parsed select through one shared instance: it gathers every
 * table of the select body, lets a RemoveRepeatAliasVisitor walk the body, then stores the
 * visitor's alias-to-name map on the same Select and returns it.
 */
package com.vellelia.yes.mid.mysqls.processselect;

import net.dallatro.jsqlparser.query.extend.ParseHelper;
import net.dallatro.jsqlparser.statement.select.Select;
import net.dallatro.jsqlparser.statement.select.SelectBody;

/**
 * 去掉select sql语句中重复的别名。
 *
 */
public class RemoveRepeatAliasSelectSQL {
	private RemoveRepeatAliasSelectSQL(){
		
	}
	public static final RemoveRepeatAliasSelectSQL instance = new RemoveRepeatAliasSelectSQL();
	public Select removeRepeatAliasSelectSQL(Select select){
		SelectBody plainSelect = select.getSelectBody();
		RemoveRepeatAliasVisitor visitor = new RemoveRepeatAliasVisitor() ;
		visitor.allTables = ParseHelper.getParsedSqlUtil().getAllTableBySelectBody(plainSelect, null, null);
		plainSelect.accept(visitor);
		select.setTableAliasToName( visitor.existTableAliases);
		return select;
	}
}
