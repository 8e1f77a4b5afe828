/*
 * Rebuilds a SELECT containing a single UNION as one statement per branch. The text and JDBC
 * parameters written before the UNION are copied into each branch, and the text written after it
 * becomes a suffix shared by all branches. While a branch is written, unionIndex selects its
 * buffer and parameter list; otherwise output goes to the shared buffer and jdbcParametersNoUnion.
 * Afterwards getSplitedSql and getJdbcParameter build matching text and parameter order. Both
 * depend on visit(Union) having run, and the expression visitor must be an
 * ExpressionDeParserSplitSubUnion.
 */
package com.vellelia.yes.mid.mysqls.sql;

import java.util.ArrayList;
import java.util.List;

import net.dallatro.jsqlparser.expression.JdbcParameter;
import net.dallatro.jsqlparser.statement.select.Limit;
import net.dallatro.jsqlparser.statement.select.PlainSelect;
import net.dallatro.jsqlparser.statement.select.Union;
import net.dallatro.jsqlparser.util.deparser.SelectDeParser;

class SelectDeParserSplitSubUnion extends SelectDeParser {

	private boolean hasUnion = false;
	List<JdbcParameter> jdbcParametersNoUnion = new ArrayList<>();
	StringBuffer[] sbUnions;
	List<List<JdbcParameter>> jdbcParameterUnions;
	static final int INT_NotInUnion = -1;
	/**
	 * -1 while writing outside any branch; otherwise the index of the branch being written.
	 */
	int unionIndex = INT_NotInUnion;
	boolean isUnionAll = false;

	@Override
	public void visit(Union union) {
		// A second UNION anywhere in the statement is rejected, because buffers and parameter
		// lists exist for one UNION only.
		if (this.hasUnion) {
			throw new RuntimeException("分库解析出错，目前只支持一个Union。");
		}
		this.hasUnion = true;
		this.isUnionAll = union.isAll();
		@SuppressWarnings("unchecked")
		List<Object> subUnionSelects = union.getPlainSelects();
		int size = subUnionSelects.size();
		sbUnions = new StringBuffer[size];
		jdbcParameterUnions = new ArrayList<List<JdbcParameter>>(size);
		// Each branch starts with a copy of the text already written and the parameters met so
		// far.
		for (int i=0; i<size; i++) {
			sbUnions[i] = new StringBuffer(1024);
			sbUnions[i].append(this.getBuffer());
			List<JdbcParameter> tmp = new ArrayList<>();
			tmp.addAll(jdbcParametersNoUnion);
			jdbcParameterUnions.add(tmp);
		}
		// The shared buffer and list are emptied, so from here on they collect only what follows
		// the UNION.
		this.getBuffer().setLength(0);
		jdbcParametersNoUnion.clear();
		StringBuffer tmp = this.getBuffer();
		// Both this deparser and its expression deparser must switch to the branch buffer;
		// otherwise expression text would land in the shared suffix.
		for (int i=0; i<size; i++) {
			this.unionIndex = i;
			this.setBuffer(sbUnions[i]);
			((ExpressionDeParserSplitSubUnion)this.getExpressionVisitor()).setBuffer(sbUnions[i]);
			Object subPlain = subUnionSelects.get(i);
			((PlainSelect) subPlain).accept(this);
		}
		// Restores the emptied shared buffer, so the rest of the statement becomes the common
		// suffix.
		this.setBuffer(tmp);
		((ExpressionDeParserSplitSubUnion)this.getExpressionVisitor()).setBuffer(tmp);

		this.unionIndex = INT_NotInUnion;
	}

	/**
	 * Writes LIMIT itself and records each placeholder through addJdbcParameter in the order it
	 * appears in the text, so each parameter goes to the current branch or to the shared suffix.
	 */
	public void deparseLimit(Limit limit) {
        // LIMIT n OFFSET skip
    	buffer.append(" LIMIT ");
        // In OFFSET syntax the row count comes first; a literal row count of 0 is written as
        // 18446744073709551615 instead of 0.
        if (limit.hasOffsetKey()) {
        	if (limit.isRowCountJdbcParameter()) {
        		addJdbcParameter(limit.getRowCountJdbcParameterValue());
        		buffer.append("?");
            } else if(limit.getRowCount()!=0) {
            	buffer.append(limit.getRowCount());
            } else {
            	buffer.append("18446744073709551615");
            }

	        // A literal offset of 0 is omitted entirely.
	        if (limit.isOffsetJdbcParameter()) {
	        	addJdbcParameter(limit.getOffsetJdbcParameterValue());
	        	buffer.append(" OFFSET ?");
	        } else if(limit.getOffset() != 0) {
	        	buffer.append(" OFFSET ").append(limit.getOffset());
	        }
        } else { // LIMIT skip, n
        	// In the LIMIT skip, n form the offset comes first, so LIMIT ?, ? records the offset
        	// parameter before the row count parameter.
        	if (limit.isOffsetJdbcParameter()) {
        		addJdbcParameter(limit.getOffsetJdbcParameterValue());
        		buffer.append("?, ");
            } else if(limit.getOffset() != 0) {
            	buffer.append(limit.getOffset()).append(", ");
            }
	        if (limit.isRowCountJdbcParameter()) {
	        	addJdbcParameter(limit.getRowCountJdbcParameterValue());
	        	buffer.append("?");
	        } else if(limit.getRowCount() != 0) {
	        	buffer.append(limit.getRowCount());
	        } else {
            	buffer.append("18446744073709551615");
            }
        }
    }

	/**
	 * Appends the shared suffix to every branch: branches A and B with suffix S give A S UNION B
	 * S, or UNION ALL when the union was ALL.
	 */
	public String getSplitedSql() {
		StringBuffer sb = new StringBuffer(1024);
		sb.append(sbUnions[0]).append(this.getBuffer());
		int size = sbUnions.length;
		for (int i=1; i<size; i++) {
			sb.append(this.isUnionAll ? " UNION ALL " : " UNION ").append(sbUnions[i]).append(this.getBuffer());
		}
		return sb.toString();
	}
	/**
	 * For each branch, adds that branch's parameters followed by the suffix parameters, matching
	 * the placeholder order in getSplitedSql's text.
	 */
	public void getJdbcParameter(List<JdbcParameter> newJdbcParameterList) {
		int size = sbUnions.length;
		for (int i=0; i<size; i++) {
			newJdbcParameterList.addAll(jdbcParameterUnions.get(i));
			newJdbcParameterList.addAll(jdbcParametersNoUnion);
		}
	}
	/**
	 * Routes the parameter to the current branch's list while a branch is written, and to the
	 * shared list otherwise.
	 */
	public void addJdbcParameter(JdbcParameter jdbcParameter) {
		if (this.unionIndex == INT_NotInUnion) {
			jdbcParametersNoUnion.add(jdbcParameter);
		} else {
			jdbcParameterUnions.get(this.unionIndex).add(jdbcParameter);
		}
	}
}
