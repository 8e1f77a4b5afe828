/*
 * Represents an AND of where-expressions kept in one flat list. The constructor starts the list
 * with two operands, and addExpression appends more. Every query method walks the list in order.
 * SQL output joins the operands' SQL with " and ", and isMatch needs every operand to match.
 * Tables and columns are merged without duplicates, and value ranges are folded together with
 * ValueRange.merge.
 */
package com.vellelia.yes.datastruct.metaload;

import com.vellelia.yes.datastruct.meta.MetaDataStructTable;
import com.vellelia.yes.mid.parameterizedsql.SqlString;
import com.vellelia.yigo.struct.datatable.DataTable;

import java.util.ArrayList;
import java.util.List;

class AndExp extends WhereExp{
	/**
	 * Operands in insertion order; the constructor always seeds it with exactly two entries, so it
	 * is never empty.
	 */
	private List<WhereExp> sub = null;
	public AndExp(WhereExp l, WhereExp r) {
		sub = new ArrayList<WhereExp>();
		sub.add(l);
		sub.add(r);
	}
	/**
	 * Splices in the operands of an AndExp argument one by one (recursively), so AND trees stay
	 * flat, e.g. adding AndExp(a,b) to AndExp(x,y) leaves [x,y,a,b]; returns this so calls can be
	 * chained.
	 */
	public AndExp addExpression(WhereExp expression){
		if(expression instanceof AndExp){
			for(WhereExp tmp : ((AndExp)expression).sub){
				this.addExpression(tmp);
			}
		}else{
			sub.add(expression);
		}
		return this;
	}
	@Override
	public SqlString toSQL() throws Throwable {
		SqlString stringBuilder = new SqlString(128);
		for(WhereExp w : sub){
			stringBuilder.append(" and ").append(w.toSQL());
		}
		stringBuilder.deleteLeft(4);
		return stringBuilder;
	}
	@Override
	public SqlString toSQL(SqlString sqlString) throws Throwable {
		// Writes into the caller's builder and puts the separator only between operands, so three
		// operands produce two " and ".
		int size = sub.size();
	    for(int i = 0; i < size; i++){
	      WhereExp w = sub.get(i);
	      if (i != 0){
	        sqlString.append(" and ");
	      }
	      w.toSQL(sqlString);
	    }
		return sqlString;
	}
	@Override
	public List<MetaDataStructTable> getTables() {
		List<MetaDataStructTable> result = new ArrayList<>();
		for(WhereExp w : sub){
			List<MetaDataStructTable> rightTables = w.getTables();
			// An operand may return null when it references no table (CompareExp does this), which
			// is treated as an empty list.
			int size = rightTables == null ? 0 : rightTables.size();
			for(int i = 0; i < size; i++){
				// Keeps the first occurrence of each table, so the result follows operand order
				// without repeats.
				if (!result.contains(rightTables.get(i))){
					result.add(rightTables.get(i));
				}
			}
		}
		return result;
	}
	@Override
	boolean isMatch(DataTable dataTable, int rowIndex, boolean isOriginal) throws Throwable {
		for(WhereExp w : sub){
			// Stops at the first operand that fails.
			if(!w.isMatch(dataTable, rowIndex, isOriginal)){
				return false;
			}
		}
		return true;
	}
	@Override
	public boolean hasColumnWhereClause(ColumnExp column) {
		for(WhereExp w : sub){
			if(w.hasColumnWhereClause(column)){
				return true;
			}
		}
		return false;
	}
	@Override
	public List<ColumnExp> getColumns(MetaDataStructTable table) throws Throwable {
		List<ColumnExp> result = new ArrayList<>();
		for(WhereExp w : sub){
			for(ColumnExp tmp : w.getColumns(table)){
				// ColumnExp.equals compares table and column by identity, so the same pair found
				// in two operands is listed once.
				if(!result.contains(tmp)){
					result.add(tmp);
				}
			}
		}
		return result;
	}
	@Override
	public Object getColumnValue(ColumnExp column) {
		for(WhereExp w : sub){
			// Only the first operand that constrains the column supplies the value; later operands
			// on the same column are not consulted.
			if(w.hasColumnWhereClause(column)){
				return w.getColumnValue(column);
			}
		}
		return null;
	}
	
	/**
	 * Returns the live list, so changes made through it change this expression.
	 */
	public List<WhereExp> getSubList(){
		return sub;
	}
	@Override
	protected ValueRange getValueRange(ColumnExp column) {
		// Starts as null, and each operand's range is folded in with ValueRange.merge in list
		// order.
		ValueRange result = null;
		for(WhereExp w : sub){
			result = ValueRange.merge(result, w.getValueRange(column));
		}
		return result;
	}
}
