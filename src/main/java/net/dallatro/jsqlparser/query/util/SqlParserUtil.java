/*
 * Static helpers over parsed expression trees. They collect Column nodes, test whether a given
 * element object occurs in a tree, and infer a numeric result type code for a calculation
 * expression. The collectors and containment checks all use the same traversal callback, whose
 * boolean return tells the walk whether to go on from a node. The type inference instead recurses
 * by hand over the node classes it knows.
 */
package net.dallatro.jsqlparser.query.util;

import com.vellelia.yes.common.struct.RefObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.dallatro.jsqlparser.base.AbstractSqlElement;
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
import net.dallatro.jsqlparser.schema.Column;
import net.dallatro.jsqlparser.statement.select.SubSelect;

public class SqlParserUtil {
	
	public static final String				STR_FUN_SUM						= "sum";
	public static final String				STR_FUN_MAX						= "max";
	public static final String				STR_FUN_MIN						= "min";
	public static final String				STR_FUN_COUNT					= "count";
	public static final String				STR_FUN_COALESCE				= "coalesce";
	public static final String				STR_FUN_IFNULL					= "ifnull";
	public static final String				STR_FUN_CONCAT					= "concat";
	public static final String				STR_FUN_AVG						= "avg";
	public static final String				STR_FUN_GROUP_CONCAT			= "group_concat";
	
	
	/**
	 * Returns every Column in the tree in visit order. A column that appears twice is added twice,
	 * and columns inside a SubSelect are not collected.
	 */
	public static List<Column> getLinkedColumns(ISqlElement expression){
		/* 此处是否需要采用非递归实现 */
		if(expression == null){
			// The null case returns the shared immutable empty list, while non-null input returns
			// a fresh mutable ArrayList.
			return Collections.emptyList();
		}
		final ArrayList<Column> columns = new ArrayList<>();
		expression.traversal(node -> {
			if(node instanceof SubSelect){
				return false;
			}
			if(node instanceof Column){
				columns.add((Column) node);
			}
			return true;
		});
		return columns;
	}
	
	/**
	 * The test uses reference identity (==), not equals, so an equal but separate node does not
	 * count.
	 */
	public static boolean containElement(Expression expression, final AbstractSqlElement elem){
		if(expression == null){
			return false;
		}
		
		// A lambda can only capture effectively final locals, so the found flag lives in a
		// RefObject holder that the visitor can set.
		final RefObject<Boolean> refContain = new RefObject<>(false);
		expression.traversal(node -> {
			if(node instanceof SubSelect){
				return false;
			}
			if(elem == node){
				refContain.setValue(true);
				return false;
			}
			return true;
		});
		
		return refContain.getValue();
	}
	
	/**
	 * Every element must be an ISqlElement.
	 */
	public static List<Column> getLinkedColumns(List list){
		if(list == null){
			return Collections.emptyList();
		}
		// One list gathers columns from all elements, ordered by list position and then by visit
		// order within each element.
		final ArrayList<Column> columns = new ArrayList<>();
		for (Object object : list) {
			((ISqlElement)object).traversal(node -> {
				if(node instanceof SubSelect){
					return false;
				}
				if(node instanceof Column){
					columns.add((Column) node);
				}
				return true;
			});
		}
		return columns;
	}
	
	/**
	 * This visitor has no SubSelect check. The loop also goes on to every remaining list item
	 * after a match, and the flag stays true.
	 */
	public static boolean containElement(List list, final AbstractSqlElement elem){
		if(list == null){
			return false;
		}
		
		final RefObject<Boolean> refContain = new RefObject<>(false);
		for (Object object : list) {
			((ISqlElement)object).traversal(node -> {
				if(elem == node){
					refContain.setValue(true);
					return false;
				}
				return true;
			});
		}
		
		return refContain.getValue();
	}
	
	/*
	 * Data type codes: 0 invalid, 1002 string, 1003 date, 1005 double, 1009 boolean, 1010 long
	 */
	public static int getCalcItemDataType(Expression exp) {
		// A null expression, such as a CASE with no ELSE, gives 0. Callers treat 0 as "no type".
		if (exp == null) {
			return 0;
		}
		if (exp instanceof LongValue) {
			return 1010;
		}
		if (exp instanceof DoubleValue) {
			return 1005;
		}
		if (exp instanceof StringValue) {
			return 1002;
		}
		if (exp instanceof DateValue) {
			return 1003;
		}
		if (exp instanceof Parenthesis) {
			return getCalcItemDataType(((Parenthesis) exp).getExpression());
		}
		// String beats double, which beats date. Otherwise equal types stay as they are and mixed
		// types take the larger code. For example, 1 + (a = b) gives max(1010, 1009) = 1010.
		// Likewise, price * 2 with an untyped column (0) gives 1010.
		if ((exp instanceof Addition) || (exp instanceof Subtraction) || (exp instanceof Multiplication)
				|| (exp instanceof Modulo)) {
				int i = getCalcItemDataType(((BinaryExpression) exp).getLeftExpression());
				int j = getCalcItemDataType(((BinaryExpression) exp).getRightExpression());
			if ((i == 1002) || (j == 1002)) {
				return 1002;
			}
			if ((i == 1005) || (j == 1005)) {
				return 1005;
			}
			if ((i == 1003) || (j == 1003)) {
				return 1003;
			}
			if (i == j) {
				return i;
			}
			return Math.max(i, j);
		}
	// Division is double whatever its operands are, so 4 / 2 gives 1005.
	if (exp instanceof Division) {
		return 1005;
	}
	if ((exp instanceof EqualsTo) || (exp instanceof NotEqualsTo) || (exp instanceof GreaterThan)
			|| (exp instanceof GreaterThanEquals) || (exp instanceof MinorThan) || (exp instanceof MinorThanEquals)) {
		return 1009;
	}
	// The WHEN-branch types are gathered first and the ELSE type last. For example, THEN 1, THEN
	// 'x', ELSE 2.5 gives [1010, 1002, 1005]. The last nonzero entry is 1005, which is returned.
	// THEN 1.5 ELSE 'a' gives 1002.
	if ((exp instanceof CaseExpression)) {
		CaseExpression caseExpression = (CaseExpression) exp;
		int elseType = getCalcItemDataType(caseExpression.getElseExpression());
		List<Integer> list = new ArrayList<Integer>(((CaseExpression) exp).getWhenClauses().size());
		for (WhenClause when : ((CaseExpression) exp).getWhenClauses()) {
			list.add(getCalcItemDataType(when));
		}
		list.add(elseType);
		int ret = 0;
		boolean hasLong = false;
		boolean hasDouble = false;
		boolean hasString = false;
		boolean hasDateTime = false;
		boolean hasBoolean = false;
		for (int i : list) {
			// the last valid branch type wins
			ret = (i != 0 ? i : ret);
			switch (i) {
			case 1010:
				hasLong = true;
				break;
			case 1009:
				hasBoolean = true;
				break;
			case 1003:
				hasDateTime = true;
				break;
			case 1002:
				hasString = true;
				break;
			case 1005:
				hasDouble = true;
				break;
			}
		}
		// A mix of long and double branches gives double, whatever the last branch is. For
		// example, THEN 2.5 ELSE 1 gives 1005 rather than 1010.
		if (hasLong && hasDouble)
			return 1005;
		return ret;
	}
	
	if ((exp instanceof WhenClause)) {
		// A WHEN clause's type is its THEN result, not its condition.
		return getCalcItemDataType(((WhenClause) exp).getThenExpression());
	}
	if (exp instanceof Function) {
		// This check comes before the name checks, so even datediff gives 0 when its parameter
		// list is null.
		if (((Function) exp).getParameters() == null) {
			return 0;
		}
		String functionName = ((Function) exp).getName();
		// The name checks ignore case.
		if (functionName.equalsIgnoreCase("datediff")) {
			return 1010;
		}
		if ((functionName.equalsIgnoreCase("CONCAT")) || (functionName.equalsIgnoreCase("DATE_FORMAT"))) {
			return 1002;
		}
		// Other functions take the type of their first parameter whose code is positive. For
		// example, ifnull(col, 0.0) skips col (0) and returns 1005. If no parameter has a type,
		// the result is 0.
		int size = ((Function) exp).getParameters().getExpressions().size();
		for (int i = 0; i < size; i++) {
			int calcItemDataType = getCalcItemDataType(
					(Expression) ((Function) exp).getParameters().getExpressions().get(i));
			if (calcItemDataType > 0) {
				return calcItemDataType;
			}
		}
		return 0;
	}

	if ((exp instanceof InverseExpression)) {
		// The type of the inner expression is passed through unchanged.
		return getCalcItemDataType(((InverseExpression) exp).getExpression());
	}
	// Any other node type gives 0.
	return 0;
	}
}
