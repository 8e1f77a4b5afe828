/*
 * Holds one side of a relation between subqueries: the subquery, the expression on that side and
 * its select item, with helpers that reach the underlying column even when the expression is a
 * function wrapping one.
 */
package com.vellelia.yes.mid.mysqls.processselect;

import net.dallatro.jsqlparser.expression.Expression;
import net.dallatro.jsqlparser.expression.Function;
import net.dallatro.jsqlparser.schema.Column;
import net.dallatro.jsqlparser.schema.Table;
import net.dallatro.jsqlparser.statement.select.SelectExpressionItem;

/**
 * 关联关系的边，一条边上的内容
 *
 */
public class RelationField{
		SubQuery subQuery;
		Expression expression;
		SelectExpressionItem selectItem;
		
		public SelectExpressionItem getSelectItem() {
			return selectItem;
		}
		public void setSelectItem(SelectExpressionItem selectItem) {
			this.selectItem = selectItem;
		}

		public Column getColumn(){
			return (Column)expression;
		}
		public String getColumnName(){
			if(expression instanceof Column){
				return getColumn().getColumnName();
			}else if(expression instanceof Function && ((Function)expression).getFirstColumn() != null){
				return ((Function)expression).getFirstColumn().getColumnName();
			}

			return null;
		}
		public Table getTable(){
			if(expression instanceof Column){
				return getColumn().getTable();
			}else if(expression instanceof Function && ((Function)expression).getFirstColumn() != null){
				return ((Function)expression).getFirstColumn().getTable();
			}
			return null;
		}
		
		public int hashCode(){
			// Hashing uses only the printed expression, so fields with the same text hash alike
			// whatever their subquery.
			return toString().hashCode();
		}
		
		public boolean equals(Object o){
			if(o != null && o instanceof RelationField){
				RelationField obj = (RelationField)o;
				if(subQuery.equals(obj.subQuery) && expression.equals(obj.expression)){
					return true;
				} else
					return false;
			} else
				return false;
		}
		public String toString(){
			// A side with no expression yet prints as a question mark.
			if( expression == null)
				return "?";
			else
				return expression.toString();
		}
	}
