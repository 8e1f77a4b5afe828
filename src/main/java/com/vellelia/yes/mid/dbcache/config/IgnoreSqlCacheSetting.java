/*
 * Holds a fixed set of workflow and system table names that are kept out of SQL caching. It
 * answers whether a single table, or every table in a list, may be cached.
 */
package com.vellelia.yes.mid.dbcache.config;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class IgnoreSqlCacheSetting {
	/**
	 * Ordered by String.CASE_INSENSITIVE_ORDER, so membership ignores case; filled once in the
	 * static block and not changed afterwards.
	 */
	private static Set<String> ignoreSqlCacheTables;

	static {
		// 表名比较不区分大小写
		ignoreSqlCacheTables = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
		ignoreSqlCacheTables.add("BPM_INSTANCE");
		ignoreSqlCacheTables.add("BPM_NODE");
		ignoreSqlCacheTables.add("BPM_NODERB");
		ignoreSqlCacheTables.add("BPM_STEPINFO");
		ignoreSqlCacheTables.add("BPM_STEPINFORB");
		ignoreSqlCacheTables.add("BPM_TOKEN");
		ignoreSqlCacheTables.add("BPM_TOKENRB");
		ignoreSqlCacheTables.add("BPM_WORKITEMINFO");
		ignoreSqlCacheTables.add("BPM_WORKITEMINFORB");
		ignoreSqlCacheTables.add("BPM_EVENTLOG");
		ignoreSqlCacheTables.add("BPM_AUDITRETLOG");
		ignoreSqlCacheTables.add("BPM_TRANSITTO");
		ignoreSqlCacheTables.add("BPM_TRANSITTORB");
		ignoreSqlCacheTables.add("BPM_LOG");
		ignoreSqlCacheTables.add("BPM_LOGRB");
		ignoreSqlCacheTables.add("BPM_TIMEREVENT");
		ignoreSqlCacheTables.add("BPM_TIMEREVENTRB");
		ignoreSqlCacheTables.add("BPM_FOCUSINSTANCE");
		ignoreSqlCacheTables.add("BPM_FOCUSINSTANCERB");
		ignoreSqlCacheTables.add("BPM_FOCUSEDINSTANCE");
		ignoreSqlCacheTables.add("BPM_FOCUSEDINSTANCERB");
		ignoreSqlCacheTables.add("BPM_TRANSACTION");
		ignoreSqlCacheTables.add("WF_DELEGATE");
		ignoreSqlCacheTables.add("BPM_TIMER");
		ignoreSqlCacheTables.add("BPM_WORKITEMTIMER");
		ignoreSqlCacheTables.add("BPM_STATERB");
		ignoreSqlCacheTables.add("BPM_STATE");
		ignoreSqlCacheTables.add("BPM_MIGRATION");
		ignoreSqlCacheTables.add("BPM_DIRECTTRANSITION");
		ignoreSqlCacheTables.add("BPM_DIRECTTRANSITIONRB");
		ignoreSqlCacheTables.add("BPM_ATTACHMENTINFO");
		ignoreSqlCacheTables.add("BPM_ATTACHMENTINFORB");
		ignoreSqlCacheTables.add("BPM_NODEPARTICIPATOR");
		ignoreSqlCacheTables.add("BPM_NODEPARTICIPATORRB");
		ignoreSqlCacheTables.add("BPM_REFDOC");
		ignoreSqlCacheTables.add("BPM_HOTDEPLOY");
		// Mixed-case entries like this one still match uppercased keys, because the set compares
		// without regard to case.
		ignoreSqlCacheTables.add("BPM_Process");
		ignoreSqlCacheTables.add("WF_WORKITEM");
		ignoreSqlCacheTables.add("WF_WORKITEMRB");
		ignoreSqlCacheTables.add("WF_PARTICIPATORRB");
		ignoreSqlCacheTables.add("WF_PARTICIPATOR");
		//Sys表和ID生成号规则表，不使用缓存
		ignoreSqlCacheTables.add("Sys_IDSeed");
		ignoreSqlCacheTables.add("Sys_Para");
		ignoreSqlCacheTables.add("Sys_Lock");
		ignoreSqlCacheTables.add("Sys_Sequence");
		ignoreSqlCacheTables.add("Sys_Serveridpool");
	}

	public static boolean isSupportCacheTable(String tableKey) {
		// A null key throws NullPointerException here. For example, "bpm_token" becomes
		// "BPM_TOKEN", is found in the set, and the method returns false.
		return !ignoreSqlCacheTables.contains(tableKey.toUpperCase());
	}

	public static boolean isSupportCacheTables(List<String> tableKeys) {
		// A null or empty list contains no table that blocks caching, so the answer is true.
		if (tableKeys == null || tableKeys.size() == 0) {
			return true;
		}
		for (String tableKey : tableKeys) {
			// Stops at the first excluded table: for ["T_A", "sys_lock"] the second entry matches
			// and the result is false.
			if (ignoreSqlCacheTables.contains(tableKey.toUpperCase())) {
				return false;
			}
		}
		return true;
	}
}
