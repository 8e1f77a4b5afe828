/*
 * Holds static helpers over a parsed SQL tree. Some collect the columns in an expression or test
 * whether an element is in one; these walks stop at sub-selects. getCalcItemDataType infers a type
 * code for a computed expression by recursing through literals, operators, CASE and functions. It
 * reads column types from their bound query source, so columns must already be bound, for example
 * by SourceBindUtil. The remaining helpers match select items by name and find the FROM item or
 * table source behind a select item.
 */
package net.dallatro.jsqlparser.query.util;

import com.vellelia.yes.common.struct.RefObject;
import com.vellelia.yes.common.util.StringUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.dallatro.jsqlparser.base.ISqlElement;
import net.dallatro.jsqlparser.expression.BinaryExpression;
import net.dallatro.jsqlparser.expression.CaseExpression;
import net.dallatro.jsqlparser.expression.DateValue;
import net.dallatro.jsqlparser.expression.DoubleValue;
import net.dallatro.jsqlparser.expression.Expression;
import net.dallatro.jsqlparser.expression.Function;
import net.dallatro.jsqlparser.expression.InverseExpression;
import net.dallatro.jsqlparser.expression.LongValue;
import net.dallatro.jsqlparser.expression.Parenthesis;
import net.dallatro.jsqlparser.expression.StringValue;
import net.dallatro.jsqlparser.expression.WhenClause;
import net.dallatro.jsqlparser.expression.operators.arithmetic.Addition;
import net.dallatro.jsqlparser.expression.operators.arithmetic.Division;
import net.dallatro.jsqlparser.expression.operators.arithmetic.Modulo;
import net.dallatro.jsqlparser.expression.operators.arithmetic.Multiplication;
import net.dallatro.jsqlparser.expression.operators.arithmetic.Subtraction;
import net.dallatro.jsqlparser.expression.operators.relational.EqualsTo;
import net.dallatro.jsqlparser.expression.operators.relational.GreaterThan;
import net.dallatro.jsqlparser.expression.operators.relational.GreaterThanEquals;
import net.dallatro.jsqlparser.expression.operators.relational.MinorThan;
import net.dallatro.jsqlparser.expression.operators.relational.MinorThanEquals;
import net.dallatro.jsqlparser.expression.operators.relational.NotEqualsTo;
import net.dallatro.jsqlparser.query.source.AbstractQuerySource;
import net.dallatro.jsqlparser.schema.Column;
import net.dallatro.jsqlparser.statement.select.AllTableColumns;
import net.dallatro.jsqlparser.statement.select.FromItem;
import net.dallatro.jsqlparser.statement.select.PlainSelect;
import net.dallatro.jsqlparser.statement.select.SelectExpressionItem;
import net.dallatro.jsqlparser.statement.select.SelectItem;
import net.dallatro.jsqlparser.statement.select.SubSelect;

/**
 * syntax source helper.
 */
public class SourceHelperUtil {

	public static final String STR_TMPONLYONEROW = "TmpOnlyOneRow";
	
	//常用聚合函数的名称
	public static final String STR_FUN_SUM = "sum";
	public static final String STR_FUN_MAX = "max";
	public static final String STR_FUN_MIN = "min";
	public static final String STR_FUN_COUNT = "count";
	
	//其他常用函数名
	public static final String STR_FUN_COALESCE = "coalesce";
	/**
	 * These names are compared with equalsIgnoreCase in getCalcItemDataType, so IFNULL or IfNull
	 * match too.
	 */
	public static final String STR_FUN_IFNULL = "ifnull";
	public static final String STR_FUN_CONCAT = "concat";
	
	public static final String STR_FUN_AVG = "avg";
	public static final String STR_FUN_GROUP_CONCAT = "group_concat";
	public static final String STR_FUN_DATEDIFF = "datediff";
	public static final String STR_FUN_DATEFORMAT = "date_format";

	/**
	 * A null expression gives an immutable empty list; otherwise it returns a new list with one
	 * entry per Column node visited, in traversal order.
	 */
	public static List<Column> getLinkedColumns(ISqlElement expression){
		if(expression== null){
			return Collections.emptyList();
		}
		ArrayList<Column> columns = new ArrayList<>();
		// Returning false for a SubSelect skips its subtree, so columns inside sub-queries are not
		// collected.
		expression.traversal((elem)->{
			//子查询中的字段是在子查询中绑定和获取的
			if (elem instanceof SubSelect) return false;
			
			if (elem instanceof Column) {
				columns.add((Column) elem);
			}
			return true;
		});
		return columns;
	}

	/**
	 * The match is by reference (==), not equals. The walk stops at the first hit and never looks
	 * inside sub-selects.
	 */
	public static boolean containElement(Expression expression, ISqlElement elem){
		if(expression== null){
			return false;
		}
		// RefObject is a mutable holder, because the lambda cannot assign to a local variable.
		RefObject<Boolean> refContain = new RefObject<Boolean>(false);
		expression.traversal((elem1)->{
			if (elem1 instanceof SubSelect) return false;
			
			if (elem == elem1) {
				refContain.setValue(true);
				return false;
			}
			return true;
		});
		return refContain.getValue();
	}
	
	@SuppressWarnings("rawtypes")
	public static List<Column> getLinkedColumns(List list){
		if(list== null){
			return Collections.emptyList();
		}
		ArrayList<Column> columns = new ArrayList<>();
		for (Object item : list) {
			((ISqlElement) item).traversal((elem)->{
				if (elem instanceof SubSelect) return false;
				if (elem instanceof Column) {
					columns.add((Column) elem);
				}
				return true;
			});
		}
		return columns;
	}
	
	@SuppressWarnings("rawtypes")
	public static boolean containElement(List list, ISqlElement elem){
		if(list== null){
			return false;
		}

		RefObject<Boolean> refContain = new RefObject<Boolean>(false);
		for (Object item : list) {
			((ISqlElement) item).traversal((elem1)->{
				if (elem == elem1) {
					refContain.setValue(true);
					return false;
				}
				return true;
			});
		}
		return refContain.getValue();
	}

	
	// 类型码：1002字符串，1003日期，1005数值，1009布尔，1010长整型
	public static int getCalcItemDataType(ISqlElement exp) throws SQLException {
		// A result of 0 means no type could be found. Callers such as the ifnull branch test for a
		// value above 0.
		if (exp == null) {
			return 0;
		} else if (exp instanceof SelectExpressionItem) {
			return getCalcItemDataType(((SelectExpressionItem) exp).getExpression());
		} else if (exp instanceof LongValue) {
			return 1010;
		} else if (exp instanceof DoubleValue) {
			return 1005;
		} else if (exp instanceof StringValue) {
			return 1002;
		} else if (exp instanceof DateValue) {
			return 1003;
		} else if (exp instanceof Parenthesis) {
			return getCalcItemDataType(((Parenthesis) exp).getExpression());
		} else if ((exp instanceof Addition) || (exp instanceof Subtraction) || (exp instanceof Multiplication)
				|| (exp instanceof Modulo)) {
			// For +, -, * and %, a string side wins, then numeric, then date; otherwise the larger
			// code wins. For example, 1010 with 1005 gives 1005, and 1009 with 1010 gives 1010.
			int leftDataType = getCalcItemDataType(((BinaryExpression) exp).getLeftExpression());
			int rightDataType = getCalcItemDataType(((BinaryExpression) exp).getRightExpression());
			if (leftDataType == 1002 || rightDataType == 1002) {
				return 1002;
			} else if (leftDataType == 1005 || rightDataType == 1005) {
				return 1005;
			} else if (leftDataType == 1003 || rightDataType == 1003) {
				return 1003;
			} else if (leftDataType != rightDataType) { // 两边类型不同时取较大的类型码
				return Math.max(leftDataType, rightDataType);
			} else {
				return leftDataType;
			}
		} else if (exp instanceof Division) {
			// Division always gives 1005, even for two long operands such as 4 / 2.
			return 1005;
		} else if ((exp instanceof EqualsTo) || (exp instanceof NotEqualsTo) || (exp instanceof GreaterThan)
				|| (exp instanceof GreaterThanEquals) || (exp instanceof MinorThan) || (exp instanceof MinorThanEquals)) {
			return 1009;
		} else if (exp instanceof CaseExpression) {
			CaseExpression caseExpression = (CaseExpression) exp;
			Expression elseExpression = caseExpression.getElseExpression();
			// The CASE result is the last nonzero code in the order of the WHEN types followed by
			// the ELSE type. A missing ELSE contributes 0. So THEN 'x' ELSE 1 gives 1010, not
			// 1002.
			int ret = 0;
			int elseType = getCalcItemDataType(elseExpression);
			List<WhenClause> whenClauses = ((CaseExpression) exp).getWhenClauses();
			List<Integer> list = new ArrayList<Integer>(whenClauses.size());
			for (WhenClause when : whenClauses) {
				list.add(getCalcItemDataType(when));
			}
			list.add(elseType);

			boolean hasString = false;
			boolean hasNum = false;
			boolean hasDate = false;
			boolean hasBool = false;
			boolean hasLong = false;
			for (int i : list) {
				if (i != 0) {
					ret = i;
				}
				switch (i) {
				case 1002:
					hasString = true;
					break;
				case 1005:
					hasNum = true;
					break;
				case 1003:
					hasDate = true;
					break;
				case 1009:
					hasBool = true;
					break;
				case 1010:
					hasLong = true;
					break;
				default:
					break;
				}
			}
			// Only a long and a numeric branch together change the result. For example, [1010,
			// 1005, 0] gives 1005.
			if (hasLong && hasNum) {
				ret = 1005;
			}
			return ret;
		} else if (exp instanceof WhenClause) {
			// A WHEN clause takes the type of its THEN expression.
			return getCalcItemDataType(((WhenClause) exp).getThenExpression());
		} else if (exp instanceof Function) {
			Function fun = ((Function) exp);
			String functionName = fun.getName();

			if (functionName.equalsIgnoreCase(SourceHelperUtil.STR_FUN_DATEDIFF)) {
				return 1010;
			} else if (functionName.equalsIgnoreCase(SourceHelperUtil.STR_FUN_CONCAT)
					|| functionName.equalsIgnoreCase(SourceHelperUtil.STR_FUN_DATEFORMAT)
					){
				return 1002;
			} 
			else if (STR_FUN_COUNT.equalsIgnoreCase(functionName)) {
				return 1001;
			} else if (STR_FUN_SUM.equalsIgnoreCase(functionName)) {
				return 1005;
			} else if (STR_FUN_IFNULL.equalsIgnoreCase(functionName)) {
				// ifnull takes the type of parameter 0, or of parameter 1 when parameter 0 yields
				// 0; coalesce only looks at parameter 0.
				int firstParameterType = getCalcItemDataType((Expression) fun.getParameters().getExpressions().get(0));
				if (firstParameterType > 0) {
					return firstParameterType;
				} else {
					return getCalcItemDataType((Expression) fun.getParameters().getExpressions().get(1));
				}
			} else if (STR_FUN_COALESCE.equalsIgnoreCase(functionName)) {
				return getCalcItemDataType((Expression) fun.getParameters().getExpressions().get(0));
			} else {
				// Any other function takes the type of its first parameter with a positive code,
				// so max(price) gets the type of price. With no parameters, or none typed, the
				// result is 0.
				if (fun.getParameters() == null) {
					return 0;
				}
				int size = fun.getParameters().getExpressions().size();
				for (int i = 0; i < size; i++) {
					int calcItemDataType = getCalcItemDataType((Expression) fun.getParameters().getExpressions().get(i));
					if (calcItemDataType > 0) {
						return calcItemDataType;
					}
				}
				return 0;
			}
		} else if (exp instanceof InverseExpression) {
			return getCalcItemDataType(((InverseExpression) exp).getExpression());
		} else if (exp instanceof Column) {
			Column column = (Column) exp;
			// The field is looked up by column name in the bound source. An unbound column falls
			// through to the exception below.
			if (column.getQuerySource() != null) {
				return column.getQuerySource().getField(column.getColumnName()).getDataType();
			}
		}
		// Every expression kind not handled above ends here with an unchecked exception, including
		// columns without a source.
		throw new RuntimeException("分库分表，未支持的计算表达式，" + exp + "。");
	}

	public static SelectItem getFirstSelectItem(PlainSelect plainSelect) {
		// Returns the item at index 0, cast to SelectItem.
		return (SelectItem) plainSelect.getSelectItems().get(0);
	}

	/**
	 * There are three ways to match. An unaliased-table column matches by name even when the item
	 * has an alias. Otherwise a non-blank item alias must match. With no alias, the column name
	 * must match. For "a.id AS x", "x" matches but "id" does not; for "id AS x", both match.
	 */
	public static boolean matchSelectItemByColumnName(String columnName, SelectExpressionItem selectItem) {
		if(selectItem.getExpression() instanceof Column){
			Column tempColumn = (Column)selectItem.getExpression();
			if(tempColumn.getTable() == null || tempColumn.getTable().getAliasName() == null){
				//这里无法判断columnName是否错误
				if(columnName.equalsIgnoreCase(tempColumn.getColumnName())){
					return true;
				}
			}
		}
	if (!StringUtil.isBlankOrNull(selectItem.getAlias())) {
		if (columnName.equalsIgnoreCase(selectItem.getAlias())) {
			return true;
		}
	}
	else if(selectItem.getExpression() instanceof Column){
		if (columnName.equalsIgnoreCase(((Column) selectItem.getExpression()).getColumnName())) {
			return true;
		}
	}
	return false;
}

	/**
	 * A plain column item gives the SQL item of its bound source. For "t.*" the source is found by
	 * the table's alias through the item's query source. Any other item, or an unresolved alias,
	 * gives null.
	 */
	public static FromItem getFromItemSelectItem(SelectItem selectItem) {
		if (selectItem instanceof SelectExpressionItem) {
			SelectExpressionItem  selectExpItem = (SelectExpressionItem) selectItem;
			if(selectExpItem.getExpression() instanceof  Column){
				Column tempColumn = (Column)selectExpItem.getExpression();
				//取源FromItem
				return  (FromItem) tempColumn.getQuerySource().getSqlItem();
				
			}
		}else if (selectItem instanceof AllTableColumns){
			AllTableColumns items = (AllTableColumns)selectItem;
			AbstractQuerySource<?> source = items.getQuerySource().getSourceByTableAlias(items.getTable().getAliasName());
			if(source != null){
				return (FromItem) source.getSqlItem();
			}
		}
		return null;
	}
	
	/**
	 * 判断查询项的查询源是否为表
	 */
	public static boolean isSelectItemFromTable(SelectItem selectItem){
		// Uses the same lookup as getFromItemSelectItem but returns whether that source is a
		// table. Items that are neither a column nor "t.*" give false.
		if (selectItem instanceof SelectExpressionItem) {
			SelectExpressionItem  selectExpItem = (SelectExpressionItem) selectItem;
			if(selectExpItem.getExpression() instanceof  Column){
				Column tempColumn = (Column)selectExpItem.getExpression();
				//判断源是否为表
				return tempColumn.getQuerySource().isTable();
			}
		}else if (selectItem instanceof AllTableColumns){
			AllTableColumns items = (AllTableColumns)selectItem;
			AbstractQuerySource<?> source = items.getQuerySource().getSourceByTableAlias(items.getTable().getAliasName());
			return source.isTable();
		}
		return false;
	}
	
}
