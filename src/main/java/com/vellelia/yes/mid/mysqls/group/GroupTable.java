/*
 * Holds the column names a partitioned table uses for its grouping fields, one entry per position.
 */
package com.vellelia.yes.mid.mysqls.group;

public class GroupTable {
	private String[] groupColumnNames;

	public GroupTable(String[] groupColumnNames) {
		// The given array is stored as is and then edited in place, so the caller's array also
		// receives the null entries.
		this.groupColumnNames =groupColumnNames;
		
		// 如果配置中的字段为"null"字符串，表示对应此字段名为null
		int size = groupColumnNames.length;
		for (int i = 0; i < size; i++) {
			if("null".equals(groupColumnNames[i])){
				this.groupColumnNames[i] = null;
			}
		}
	}

	public String[] getGroupColumnNames() {
		return groupColumnNames;
	}

	public void setGroupColumnNames(String[] groupColumnNames) {
		this.groupColumnNames = groupColumnNames;
	}
}
