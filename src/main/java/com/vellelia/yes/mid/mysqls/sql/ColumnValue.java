/*
 * Records the value a condition gives one column, in one of these forms: a literal, a 1-based JDBC
 * parameter position, a start/end range, or an IN list of literal longs and parameter positions
 * with duplicates dropped. hasValue reports whether any form is set. The range setters refuse a
 * bound once a literal, a parameter, an IN entry or that same bound already exists.
 */
package com.vellelia.yes.mid.mysqls.sql;

import java.util.ArrayList;
import java.util.List;

public class ColumnValue {
	protected Object valueInSQL = null;
	/**
	 * -1 marks the absence of a parameter, and both hasValue and the range setters test for
	 * exactly that value.
	 */
	protected int parameterIndex = -1;//from 1
	private ColumnValue start;
	private ColumnValue end;
	List<Long> inValues = null;
	List<Integer> inParameterIndexes = null;
	/**
	 * True if the literal, the parameter index or either bound is set, or if either IN list has an
	 * entry; an IN list that exists but is empty counts as unset.
	 */
	public boolean hasValue() {
		if (valueInSQL == null && parameterIndex == -1 && start == null
				&& end == null
				&& (inValues==null || inValues.size()<=0)
				&& (inParameterIndexes==null || inParameterIndexes.size()<=0)) {
			return false;
		}
		return true;
	}
	public void addInValue(Long value) {
		if (this.inValues == null) {
			this.inValues = new ArrayList<Long>();
		}
		// Duplicates are skipped, so adding 5 twice leaves a single entry; contains uses
		// Long.equals, so entries compare by numeric value.
		if (this.inValues.contains(value)) {
			return;
		}
		this.inValues.add(value);
	}
	public void addInParameterIndex(int parameterIndex) {
		if (this.inParameterIndexes == null) {
			this.inParameterIndexes = new ArrayList<Integer>();
		}
		if (this.inParameterIndexes.contains(parameterIndex)) {
			return;
		}
		this.inParameterIndexes.add(parameterIndex);
	}
	public ColumnValue getStart() {
		return start;
	}

	public void setStart(ColumnValue start) {
		// The end bound is not checked here, so start and end can both be set on one instance; a
		// second call for start throws.
		if (valueInSQL == null && parameterIndex == -1 && this.start == null
				&& (inValues==null || inValues.size()<=0)
				&& (inParameterIndexes==null || inParameterIndexes.size()<=0)) {
			this.start = start;
		} else {
			throw new RuntimeException("分库出错，不支持对条件多次设置");
		}
	}

	public ColumnValue getEnd() {
		return end;
	}

	public void setEnd(ColumnValue end) {
		// Mirrors setStart: start is not checked, but a second end, a literal, a parameter or any
		// IN entry makes this throw.
		if (valueInSQL == null && parameterIndex == -1 && this.end == null
				&& (inValues==null || inValues.size()<=0)
				&& (inParameterIndexes==null || inParameterIndexes.size()<=0)) {
			this.end = end;
		} else {
			throw new RuntimeException("分库出错，不支持对条件多次设置");
		}
	}
}
