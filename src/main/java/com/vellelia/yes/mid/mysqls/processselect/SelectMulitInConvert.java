package com.vellelia.yes.mid.mysqls.processselect;

import com.vellelia.yes.mid.connection.dbmanager.mysqls.Parameters;
import com.vellelia.yes.mid.mysqls.sql.SqlInfos;
import com.vellelia.yes.util.RefParameter;

import java.util.ArrayList;
import java.util.List;

import net.dallatro.jsqlparser.JSQLParserException;
import net.dallatro.jsqlparser.base.ISqlElement;
import net.dallatro.jsqlparser.expression.Expression;
import net.dallatro.jsqlparser.expression.JdbcParameter;
import net.dallatro.jsqlparser.expression.operators.relational.MultiInExpression;
import net.dallatro.jsqlparser.statement.select.Select;

/**
 * Tuple IN lists made of placeholders, "(A, B) IN ((?, ?), (?, ?))". Bound by one parameter row,
 * such a list is turned into a one-tuple IN bound by one row per tuple, so each row can be routed
 * to its own database; the rows that end up on one database are folded back into one list. Both
 * work on a fresh parse of the statement; other placeholders keep their values in every row.
 */
public class SelectMulitInConvert {

	/** The first tuple IN of placeholders, and where its placeholders start among all of them. */
	private static class Found {
		MultiInExpression in;
		int start;
		int parameterCount;
	}

	private static Found find(ISqlElement statement) {
		final Found found = new Found();
		final int[] counter = new int[1];
		statement.traversal(elem -> {
			if (found.in == null && elem instanceof MultiInExpression && isAllJdbcParameters((MultiInExpression) elem)) {
				found.in = (MultiInExpression) elem;
				found.start = counter[0];
			}
			if (elem instanceof JdbcParameter)
				counter[0]++;
			return true;
		});
		found.parameterCount = counter[0];
		return found.in == null ? null : found;
	}

	private static boolean isAllJdbcParameters(MultiInExpression in) {
		List<List<Expression>> rows = in.getValuesList();
		if (rows == null || rows.isEmpty() || in.getSubSelect() != null)
			return false;
		for (List<Expression> row : rows) {
			for (Expression value : row) {
				if (!(value instanceof JdbcParameter))
					return false;
			}
		}
		return true;
	}

	public static boolean isMultiJdbcParasMultiIn(Select select) {
		Found found = find(select);
		return found != null && found.in.getValuesList().size() > 1;
	}

	public static boolean isMultiSqlParasMultiIn(Select select) {
		Found found = find(select);
		return found != null && found.in.getValuesList().size() == 1;
	}

	private static Select reparse(Select select) {
		try {
			return (Select) SqlInfos.instance.reparseSql(select.toString());
		} catch (JSQLParserException e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	private static List<Expression> newRow(int size) {
		List<Expression> row = new ArrayList<Expression>(size);
		for (int i = 0; i < size; i++)
			row.add(new JdbcParameter());
		return row;
	}

	/**
	 * One tuple in the statement, and one parameter row per tuple of paras.
	 */
	public static Select convertFromMultiJdbcParasToMultiSqlParas(Select select, Parameters paras, RefParameter<List<Parameters>> parasList) {
		Select result = reparse(select);
		Found found = find(result);
		List<List<Expression>> rows = found.in.getValuesList();
		int rowCount = rows.size();
		int width = rows.get(0).size();
		int total = found.parameterCount;
		int newTotal = total - (rowCount - 1) * width;
		List<List<Expression>> newRows = new ArrayList<List<Expression>>(1);
		newRows.add(newRow(width));
		found.in.setValuesList(newRows);

		List<Parameters> list = new ArrayList<Parameters>(rowCount);
		for (int r = 0; r < rowCount; r++) {
			Parameters row = new Parameters(newTotal);
			int target = 1;
			for (int i = 1; i <= total; i++) {
				int inIndex = i - 1 - found.start;
				boolean inTuple = inIndex >= 0 && inIndex < rowCount * width;
				if (!inTuple || inIndex / width == r)
					row.setArg(target++, paras.getType(i), paras.getValue(i));
			}
			list.add(row);
		}
		parasList.setValue(list);
		return result;
	}

	/**
	 * One tuple per parameter row in the statement, and one parameter row holding them all (the
	 * other placeholders take the first row's values).
	 */
	public static Select convertFromMultiSqlParasToMultiJdbcParas(Select select, List<Parameters> parasList, RefParameter<Parameters> paras) {
		Select result = reparse(select);
		Found found = find(result);
		int width = found.in.getValuesList().get(0).size();
		int total = found.parameterCount;
		int rowCount = parasList.size();
		List<List<Expression>> newRows = new ArrayList<List<Expression>>(rowCount);
		for (int r = 0; r < rowCount; r++)
			newRows.add(newRow(width));
		found.in.setValuesList(newRows);

		Parameters first = parasList.get(0);
		Parameters merged = new Parameters(total + (rowCount - 1) * width);
		int target = 1;
		for (int i = 1; i <= total; i++) {
			int inIndex = i - 1 - found.start;
			if (inIndex == 0) {
				for (Parameters row : parasList) {
					for (int k = 1; k <= width; k++)
						merged.setArg(target++, row.getType(found.start + k), row.getValue(found.start + k));
				}
			} else if (inIndex < 0 || inIndex >= width) {
				merged.setArg(target++, first.getType(i), first.getValue(i));
			}
		}
		paras.setValue(merged);
		return result;
	}
}
