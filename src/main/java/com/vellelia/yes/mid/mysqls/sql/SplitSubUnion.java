/*
 * Rewrites SELECT ... FROM (A UNION B) alias so that the outer query is pushed into each branch.
 * Each branch becomes its own SELECT that applies the outer select list, WHERE, ORDER BY, GROUP BY
 * and LIMIT to that branch as a subquery, and the union of these becomes the new statement. A
 * statement without a union, or of any other shape, is returned unchanged.
 */
package com.vellelia.yes.mid.mysqls.sql;

import java.util.List;

import net.dallatro.jsqlparser.query.extend.ParseHelper;
import net.dallatro.jsqlparser.statement.select.FromItem;
import net.dallatro.jsqlparser.statement.select.PlainSelect;
import net.dallatro.jsqlparser.statement.select.Select;
import net.dallatro.jsqlparser.statement.select.SubSelect;
import net.dallatro.jsqlparser.statement.select.Union;

public class SplitSubUnion {
	
	public Select splitSubUnion(String sql, Select select){
	    // Checks the whole body first, so statements without any UNION skip the rewrite.
	    if(!ParseHelper.getParsedSqlUtil().hasUnionInSelectBody(select.getSelectBody())) {
	        return select;
	    }
	    
	    if(select.getSelectBody() instanceof PlainSelect){
	    	PlainSelect plainSelect = (PlainSelect)select.getSelectBody();
	    	FromItem fromItem = plainSelect.getFromItem();
	        // Only a UNION sitting directly in the outer FROM is rewritten; a UNION elsewhere,
	        // such as in WHERE, leaves the select unchanged.
	        if(fromItem instanceof SubSelect && ((SubSelect)fromItem).getSelectBody() instanceof Union){
	        	Union union = (Union)((SubSelect)fromItem).getSelectBody();
	        	@SuppressWarnings("unchecked")
				List<Object> list = union.getPlainSelects();
	        	int len = list.size();
	        	for(int i = 0; i < len; i ++){
	        		PlainSelect subPlainSelect = (PlainSelect)list.get(i);
	        		PlainSelect newSubPlainSelect = new PlainSelect();
	        		// Select items, WHERE, ORDER BY and GROUP BY are cloned per branch so branches
	        		// share no expression objects, while the single LIMIT object is shared by
	        		// every branch.
	        		newSubPlainSelect.setSelectItems(
	        				ParseHelper.getParsedSqlUtil().cloneList(plainSelect.getSelectItems()));
	        		// if 'distinct'
	        		if(plainSelect.getDistinct() != null || !union.isAll())
	        			newSubPlainSelect.setDistinct(plainSelect.getDistinct());
	        		SubSelect subFromItem = new SubSelect();
	        		subFromItem.setSelectBody(subPlainSelect);
	        		// Every branch subquery keeps the outer alias, so outer column references
	        		// qualified by that alias still resolve.
	        		subFromItem.setAlias(fromItem.getAlias());
	        		newSubPlainSelect.setFromItem(subFromItem);
	        		if(plainSelect.getWhere() != null){
	        			newSubPlainSelect.setWhere(
	        					ParseHelper.getParsedSqlUtil().cloneExpression(plainSelect.getWhere()));
	        		}
	        		if(plainSelect.getOrderByElements() != null){
	        			newSubPlainSelect.setOrderByElements(
	        					ParseHelper.getParsedSqlUtil().cloneList(plainSelect.getOrderByElements()));
	        		}
	        		if(plainSelect.getGroupByColumnReferences() != null){
	        			newSubPlainSelect.setGroupByColumnReferences(
	        					ParseHelper.getParsedSqlUtil().cloneList(plainSelect.getGroupByColumnReferences()));
	        		}
	        		if(plainSelect.getLimit() != null){
	        			newSubPlainSelect.setLimit(plainSelect.getLimit());
	        		}
	        		// Replaces the branch in the union's own list, so the parsed union is changed
	        		// in place.
	        		list.set(i, newSubPlainSelect);
	        	} /* end 'for'*/
	        	
	        	// The new statement's body is the union itself; the outer select is dropped
	        	// because its clauses now live in each branch.
	        	Select newSelect = new Select();
	        	newSelect.setSelectBody(union);
	        	return newSelect;
	        }
	    }
	    
	    return select;
	}
	
}
