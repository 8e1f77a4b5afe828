/*
 * Shared singleton holding the IN-condition limit (default 950), the slow SQL threshold (default
 * 5) and a set of SQL texts exempt from the time limit.
 */
package com.vellelia.yes.mid.connection.dbmanager;

import java.util.HashSet;
import java.util.Set;

/**
 * 慢SQL及in条件数量相关的设置
 */
public class SlowSqlSetting {
	public static final SlowSqlSetting instance = new SlowSqlSetting();

	private int inLimitSize = 950;

	public int slowSqlMaxTime = 5;

	protected Set<String> unlimitTimeSqls = new HashSet<>();

	public void addUnlimitTimeSql(String sql) {
		this.unlimitTimeSqls.add(sql);
	}

	public boolean isLimitTime(String sql) {
		// With an empty set no SQL is limited; once any text is added, every SQL not in the set is
		// limited.
		if (unlimitTimeSqls.size() == 0) {
			return false;
		}
		return !unlimitTimeSqls.contains(sql);
	}

	/**
	 * in条件最大的数量
	 */
	public int getInLimitSize() {
		return inLimitSize;
	}

	/**
	 * 设置in条件最大的数量
	 */
	public void setInLimitSize(int inLimitSize) {
		this.inLimitSize = inLimitSize;
	}

}
