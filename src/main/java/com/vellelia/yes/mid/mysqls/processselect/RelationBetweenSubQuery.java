/*
 * Records one relation between two subqueries: each side is a RelationField bundling the subquery,
 * the expression and the select item, plus an equal/not-equal flag and an optional join. Setters
 * refuse to rebind a side to an unrelated subquery, and setJoinType rejects right and full outer
 * joins. The static replaceSubQuery redirects sides in bulk when one subquery replaces another.
 */
package com.vellelia.yes.mid.mysqls.processselect;

import java.util.List;

import net.dallatro.jsqlparser.expression.Expression;
import net.dallatro.jsqlparser.schema.Column;
import net.dallatro.jsqlparser.statement.select.Join;
import net.dallatro.jsqlparser.statement.select.SelectExpressionItem;

/**
 * 子查询之间的关系
 *
 */
public class RelationBetweenSubQuery {
	
	RelationField left;
	RelationField right;
	boolean isEqual = false;
	
	public RelationBetweenSubQuery(){
		left = new RelationField();
		right = new RelationField();
	}
	public void setLeftSubQuery(SubQuery subQuery){
		// A side that is already bound may only be rebound to a subquery whose inValuesForSubQuery
		// is the currently bound one; any other rebind throws.
		if(left.subQuery != null && subQuery.inValuesForSubQuery != left.subQuery)
			throw new RuntimeException("分库计算关系出错。，");
		left.subQuery = subQuery;
	}
	public SubQuery getLeftSubQuery(){
		return left.subQuery;
	}
	public void setLeftColumn(Column column){
		this.setLeftExpression(column);
	}
	public void setLeftExpression(Expression exp){
		left.expression = exp;
	}
	public Column getLeftColumn(){
		// Casts the stored expression, so this throws ClassCastException when the left side holds
		// a function or other non-column expression.
		return (Column)left.expression;
	}
	public Expression getLeftExpression(){
		return left.expression;
	}
	
	public void setRightSubQuery(SubQuery subQuery){
		if(right.subQuery != null && subQuery.inValuesForSubQuery != right.subQuery)
			throw new RuntimeException("分库计算关系出错。，");
		
		right.subQuery = subQuery;
	}
	public SubQuery getRightSubQuery(){
		return right.subQuery;
	}
	public void setRightColumn(Expression column){
		right.expression = column;
	}
	public Column getRightColumn(){
		return (Column)right.expression;
	}
	public Expression getRightExpression(){
		return right.expression;
	}
	/**
	 * 替换关联关系中的子查询，用新的子查询
	 */
	public static void replaceSubQuery(List<RelationBetweenSubQuery> list , SubQuery orgSubQuery , SubQuery newSubQuery){
		for(RelationBetweenSubQuery relation : list ){
			// Matches by reference, not equals, so only sides holding that exact subquery object
			// are redirected; both sides of one relation can be redirected.
			if(relation.left.subQuery == orgSubQuery)
				relation.left.subQuery = newSubQuery;
			if(relation.right.subQuery == orgSubQuery)
				relation.right.subQuery = newSubQuery;
		}
	}
	public boolean isEqual(){
		return isEqual;
	}
	public void setEqual(boolean isEqual){
		this.isEqual = isEqual;
	}
	private Join join = null;
	public boolean isLeft(){
		return join != null ? join.isLeft() : false;
	}
	public boolean isInner(){
		// Without a join the relation counts as inner, not left.
		return join != null ? join.isInner() : true;
	}
	public void setJoinType(Join join){
		if(join.isRight() ){
			throw new RuntimeException("分库错误，目前不支持right outer join。");
		} else if( join.isFull()){
			throw new RuntimeException("分库错误，不支持full outer join。");
		} else
			this.join = join;
	}
	/**
	 * 交换左右子句，返回自己。
	 */
	public RelationBetweenSubQuery exchangeLeftRight(){
		// Swapping whole RelationField objects moves the subquery, expression and select item
		// together, so a side's parts never separate.
		RelationField tmp = left;
		left = right;
		right = tmp;
		return this;
	}
	public String toString(){
		// For example, a.id against b.id with isEqual true and a left join prints as a.id=b.id
		// LEFT.
		return  left.toString() + (isEqual?"=":"!=") + right.toString() + (isLeft() ? " LEFT" : "");
	}
	/**
	 * 检查关联关系中，有没有相同表达式
	 */
	public boolean hasSameField(RelationBetweenSubQuery other){
		// Sides are compared through RelationField.equals, so a match needs the same subquery and
		// an equal expression, on either side in either position.
		if(left.equals(other.left) || left.equals(other.right) 
				|| right.equals(other.left) || right.equals(other.right))
			return true;
		else 
			return false;
	}
	public void setLeftSelectItem(SelectExpressionItem leftSelectItem) {
		left.setSelectItem(leftSelectItem);
	}
	public void setRightSelectItem(SelectExpressionItem rightSelectItem) {
		right.setSelectItem(rightSelectItem);
	}
	public SelectExpressionItem getLeftSelectItem() {
		return left.getSelectItem();
	}
	public SelectExpressionItem getRightSelectItem() {
		return right.getSelectItem();
	}
}
