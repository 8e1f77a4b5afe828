package com.vellelia.yes.mid.mysqls.resultset;

/**
 * One row of a merged result: the source set and the 1-based row in it.
 */
public class ResultSetAndPos {
	public ResultSetGetObjectByPos resultSet;
	public int pos;

	public ResultSetAndPos(ResultSetGetObjectByPos resultSet, int pos) {
		this.resultSet = resultSet;
		this.pos = pos;
	}
}
