/*
 * Maps a parsed Join to one of four kinds and renders each kind as its SQL keyword, padded with
 * spaces for string concatenation.
 */
package com.vellelia.yes.mid.materializedquery;

import net.dallatro.jsqlparser.statement.select.Join;

enum JoinType {
	InnerJoin, FullJoin, LeftJoin, RightJoin;

	/**
	 * Checks full, then left, then right; an outer join without any of those flags throws, and
	 * anything else counts as inner.
	 */
	public static JoinType getJoinType(Join join) {
		if (join.isFull()) {
			return FullJoin;
		}
		if (join.isLeft()) {
			return LeftJoin;
		}
		if (join.isRight()) {
			return RightJoin;
		}
		if (join.isOuter()) {
			throw new RuntimeException("物化查询表解析失败，请不要使用outer join，请使用full join。");
		}
		return InnerJoin;
	}

	@Override
	public String toString() {
		switch (this) {
		case InnerJoin:
			return " join ";
		case FullJoin:
			return " full join ";
		case LeftJoin:
			return " left join ";
		case RightJoin:
			return " right join ";
		}
		return "ERROR!";
	}

}
