/*
 * Static helpers that walk a jsqlparser expression with an ExpressionDeParser subclass, overriding
 * one visit method either to count JDBC parameters or to reject listed function names.
 */
package com.vellelia.yes.mid.mysqls.sql;

import net.dallatro.jsqlparser.expression.Expression;
import net.dallatro.jsqlparser.expression.Function;
import net.dallatro.jsqlparser.expression.JdbcParameter;
import net.dallatro.jsqlparser.util.deparser.ExpressionDeParser;

public class SqlUtil {

	public static int getJdbcParameterCount(final Expression exp) {
		// A one-element array lets the anonymous visitor increment a counter that the enclosing
		// method still reads; "a = ? and b in (?, ?)" counts 3.
		final int[] result = new int[1];
		result[0] = 0;
		ExpressionDeParser expressionDeParser = new ExpressionDeParser() {
			@Override
			public void visit(JdbcParameter jdbcParameter) {
				super.visit(jdbcParameter);
				result[0]++;
			}
		};
		// The deparser writes the expression text into this buffer while visiting; only the visit
		// callbacks matter here.
		expressionDeParser.setBuffer(new StringBuffer(512));
		exp.accept(expressionDeParser);
		return result[0];
	}

	public static void checkNoFunction(final Expression exp, final String[] noSupportFunctions) {
		ExpressionDeParser expressionDeParser = new ExpressionDeParser() {
			@Override
			public void visit(Function function) {
				String functionName = function.getName();
				for (String noSupportFunction : noSupportFunctions) {
					if (noSupportFunction.equalsIgnoreCase(functionName)) {
						throw new RuntimeException("分库分表不支持" + functionName + "函数或这种用法，" + exp.toString() + "。");
					}
				}
				super.visit(function);
			}
		};
		expressionDeParser.setBuffer(new StringBuffer(512));
		exp.accept(expressionDeParser);
	}
	
}
