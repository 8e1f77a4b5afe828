/*
 * Turns a table's SQL where clause text into a WhereExp tree and checks whether conditions placed
 * on one table can select the same values. Text is parsed by the SQL parser and then walked
 * recursively: AND nodes become AndExp, comparisons and IN lists become CompareExp, with each
 * operand resolved either to a constant or to a ColumnExp bound to column metadata from
 * MetaTableCache. The isolation checks then compare, column by column, the ValueRange each
 * expression allows for the columns both share.
 */
package com.vellelia.yes.datastruct.metaload;

import com.vellelia.yes.datastruct.meta.MetaDataStruct;
import com.vellelia.yes.datastruct.meta.MetaDataStructTable;
import com.vellelia.yes.erp.dev.MetaTableCache;
import com.vellelia.yigo.meta.dataobject.MetaColumn;
import com.vellelia.yigo.meta.dataobject.MetaTable;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import net.dallatro.jsqlparser.JSQLParserException;
import net.dallatro.jsqlparser.expression.BinaryExpression;
import net.dallatro.jsqlparser.expression.Expression;
import net.dallatro.jsqlparser.expression.LongValue;
import net.dallatro.jsqlparser.expression.StringValue;
import net.dallatro.jsqlparser.expression.operators.conditional.AndExpression;
import net.dallatro.jsqlparser.expression.operators.relational.EqualsTo;
import net.dallatro.jsqlparser.expression.operators.relational.ExpressionList;
import net.dallatro.jsqlparser.expression.operators.relational.GreaterThan;
import net.dallatro.jsqlparser.expression.operators.relational.GreaterThanEquals;
import net.dallatro.jsqlparser.expression.operators.relational.InExpression;
import net.dallatro.jsqlparser.expression.operators.relational.MinorThan;
import net.dallatro.jsqlparser.expression.operators.relational.MinorThanEquals;
import net.dallatro.jsqlparser.expression.operators.relational.NotEqualsTo;
import net.dallatro.jsqlparser.parser.CCJSqlParserManager;
import net.dallatro.jsqlparser.query.extend.ParseHelper;
import net.dallatro.jsqlparser.schema.Column;

public class WhereExpUtils
{
	/**
	 * A new parser manager is created for each call, so no parser state carries over between
	 * clauses.
	 */
	public static Expression parseExpression(String whereClause) throws JSQLParserException 
	{
		CCJSqlParserManager parser = new CCJSqlParserManager();
		
		return parser.parseExpression(new StringReader(whereClause));
	}

	/**
	 * Parses the text, then converts the tree; syntax errors surface as JSQLParserException and
	 * unsupported constructs as AssertionError.
	 */
	public static WhereExp parseWhereClause(String whereClause, MetaDataStructTable structTable, boolean isSourceTable, MetaDataStruct struct) throws Throwable
	{
		Expression expression = parseExpression(whereClause);
		return parseWhereClause(expression, structTable, isSourceTable, struct);
	}

	private static WhereExp parseWhereClause(Expression expression, MetaDataStructTable structTable, boolean isSourceTable, MetaDataStruct struct) throws Throwable
	{
		// When the left side already converted to an AndExp, the right operand is appended to it
		// instead of nested, so a left-nested chain such as (a AND b) AND c becomes one AndExp
		// with three children.
		if (expression instanceof AndExpression)
		{
			AndExpression tmp = (AndExpression) expression;
			WhereExp first = parseWhereClause(tmp.getLeftExpression(), structTable, isSourceTable, struct);
			if (first instanceof AndExp)
			{
				return ((AndExp) first).addExpression(parseWhereClause(tmp.getRightExpression(), structTable, isSourceTable, struct));
			}
			else
			{
				return new AndExp(first, parseWhereClause(tmp.getRightExpression(), structTable, isSourceTable, struct));
			}
		}
		else if (expression instanceof EqualsTo)
		{
			// Each side becomes a constant or a ColumnExp depending on whether the parser reports
			// a constant, so column = 5, 5 = column and column = column are all accepted.
			BinaryExpression tmp = (BinaryExpression) expression;
			
			Expression leftExpression = tmp.getLeftExpression();
			Object left = null;
			if (ParseHelper.getParsedSqlUtil().isConstant(leftExpression))
			{
				left = parseWhereClauseConst(leftExpression);
			}
			else
			{
				left = parseWhereClauseColumn(leftExpression, structTable, isSourceTable, struct);
			}
			
			Expression rightExpression = tmp.getRightExpression();
			Object right = null;
			if (ParseHelper.getParsedSqlUtil().isConstant(rightExpression))
			{
				right = parseWhereClauseConst(rightExpression);
			}
			else
			{
				right = parseWhereClauseColumn(rightExpression, structTable, isSourceTable, struct);
			}
			return new CompareExp(left, right, WhereExp.Equal);
		}
		else if (expression instanceof EqualsTo 
				|| expression instanceof NotEqualsTo 
				|| expression instanceof GreaterThan 
				|| expression instanceof GreaterThanEquals 
				|| expression instanceof MinorThan 
				|| expression instanceof MinorThanEquals)
		{
			// Operands are handled as for equality; getBinaryOp maps the parser node class to the
			// operator code, e.g. GreaterThanEquals to GreatEqual.
			BinaryExpression tmp = (BinaryExpression) expression;
			
			Expression leftExpression = tmp.getLeftExpression();
			Object left = null;
			if (ParseHelper.getParsedSqlUtil().isConstant(leftExpression))
			{
				left = parseWhereClauseConst(leftExpression);
			}
			else
			{
				left = parseWhereClauseColumn(leftExpression, structTable, isSourceTable, struct);
			}
			
			Expression rightExpression = tmp.getRightExpression();
			Object right = null;
			if (ParseHelper.getParsedSqlUtil().isConstant(rightExpression))
			{
				right = parseWhereClauseConst(rightExpression);
			}
			else
			{
				right = parseWhereClauseColumn(rightExpression, structTable, isSourceTable, struct);
			}
			return new CompareExp(left, right, getBinaryOp(expression));
		}
		else if (expression instanceof InExpression)
		{
			InExpression tmp = (InExpression) expression;
			Expression leftExpression = tmp.getLeftExpression();
			// The left side of IN must be a column and every list item a constant, converted in
			// list order; an item list that is not a plain expression list fails the cast.
			Object left = parseWhereClauseColumn(leftExpression, structTable, isSourceTable, struct);
			
			@SuppressWarnings("unchecked")
			List<Expression> values = ((ExpressionList)tmp.getItemsList()).getExpressions();
			Object[] tmpValues = new Object[values.size()];
			for (int i = 0; i < values.size(); i++)
			{
				Object value = values.get(i);
				tmpValues[i] = parseWhereClauseConst((Expression)value);
			}
			return new CompareExp(left, tmpValues, WhereExp.IN);
		}
		else
		{
			// Anything else, such as OR, NOT, LIKE or IS NULL, is rejected.
			throw new AssertionError("条件只支持and，=、!=、>、>=、<、<=比较符，字段In常量。");
		}
	}
	
	private static int getBinaryOp(Expression exp)
	{
		if (exp instanceof EqualsTo)
		{
			return WhereExp.Equal;
		}
		else if (exp instanceof NotEqualsTo)
		{
			return WhereExp.NotEqual;
		}
		else if (exp instanceof GreaterThan)
		{
			return WhereExp.GreatThan;
		}
		else if (exp instanceof GreaterThanEquals)
		{
			return WhereExp.GreatEqual;
		}
		else if (exp instanceof MinorThan)
		{
			return WhereExp.LitterThan;
		}
		else if (exp instanceof MinorThanEquals)
		{
			return WhereExp.LitterEqual;
		}
		else
		{
			throw new AssertionError("数据结构解析失败，不支持的表达式，" + exp.toString());
		}
	}
	
	private static ColumnExp parseWhereClauseColumn(Expression expression, MetaDataStructTable structTable, boolean isSourceTable, MetaDataStruct struct) throws Throwable
	{
		if (expression instanceof Column)
		{
			Column column = (Column) expression;
			// For a source table the column's own table qualifier is looked up by key or name
			// across the whole structure, so a condition may name other tables; otherwise the
			// qualifier is ignored and the column is resolved against structTable's referenced
			// table.
			if (isSourceTable)
			{
				String columnTableName = column.getTable().getWholeTableName();
				MetaDataStructTable table = struct.getTableByKeyOrName(columnTableName);
				MetaTable metaTable = MetaTableCache.getFullMetaTable(table.getRefTable());
				MetaColumn metaColumn = metaTable.get(column.getColumnName());
				return new ColumnExp(table, metaColumn);
			}
			else
			{
				MetaTable metaTable = MetaTableCache.getFullMetaTable(structTable.getRefTable());
				MetaColumn metaColumn = metaTable.get(column.getColumnName());
				return new ColumnExp(structTable, metaColumn);
			}
		}
		else
		{
			throw new AssertionError("条件内容" + expression.toString() + "不是字段。");
		}
	}

	private static Object parseWhereClauseConst(Expression expression)
	{
		if (expression instanceof LongValue)
		{
			// Integer literals are returned as Integer, not Long, unless they lie beyond the int range.
			long value = ((LongValue) expression).getValue();
			if (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE)
			{
				return value;
			}
			return Long.valueOf(value).intValue();
		}
		else if (expression instanceof StringValue)
		{
			return ((StringValue) expression).getValue();
		}
		else
		{
			// Other literals, such as decimals or NULL, are rejected.
			throw new AssertionError("常量" + expression.toString() + "不是整型或字符串，类型不支持。");
		}
	}
	
	public static int[] checkWhereIsolation(WhereExp[] exps, MetaDataStructTable table) throws Throwable
	{
		// Tests every unordered pair once and returns the first pair that is not isolated; for
		// three expressions the order is (0,1), (0,2), (1,2). Null means every pair passed, which
		// includes arrays of zero or one element.
		int leng = exps.length;
		for (int i = 0; i < leng; i++)
		{
			for (int j = i + 1; j < leng; j++)
			{
				if (checkWhereIsolation(exps[i], exps[j], table) == false)
				{
					return new int[] { i, j };
				}
			}
		}
		return null;
	}
	
	public static boolean checkWhereIsolation(WhereExp exp1, WhereExp exp2, MetaDataStructTable table) throws Throwable
	{
		// A missing expression on either side is reported as not isolated.
		if (exp1 == null || exp2 == null)
		{
			return false;
		}
		List<ColumnExp> columns1 = exp1.getColumns(table);
		List<ColumnExp> columns2 = exp2.getColumns(table);
		
		// Shared columns are found with List.contains, so matching depends on ColumnExp.equals.
		List<ColumnExp> sameColumn = new ArrayList<ColumnExp>();
		for (ColumnExp tmp1 : columns1)
		{
			if (columns2.contains(tmp1))
			{
				sameColumn.add(tmp1);
			}
		}
		// Returns false as soon as one shared column's ranges intersect, so true needs every
		// shared column disjoint, or no shared column at all: x=1 AND y=2 against x=1 AND y=3
		// gives false because the x ranges meet.
		for (ColumnExp column: sameColumn)
		{
			ValueRange valueRange1 = exp1.getValueRange(column);
			ValueRange valueRange2 = exp2.getValueRange(column);
			if (valueRange1.isIntersect(valueRange2))
			{
				return false;
			}
		}
		
		return true;
	}
}
