// Stands in for the host platform: the partitioning of one table (method and columns).
package com.vellelia.yigo.mid.connection;

import java.util.HashSet;
import java.util.Set;

public class PartitionInfo {
	private final String partitionMethod;
	private final HashSet<String> columns = new HashSet<String>();

	public PartitionInfo(String partitionMethod, Set<String> columns) {
		this.partitionMethod = partitionMethod;
		if (columns != null) {
			for (String c : columns) {
				this.columns.add(c.trim().toUpperCase());
			}
		}
	}

	public String getPartitionMethod() {
		return partitionMethod;
	}

	// Same column set, ignoring case.
	public boolean isPartitionColumnEqual(Set<String> cols) {
		if (cols == null) {
			return columns.isEmpty();
		}
		HashSet<String> other = new HashSet<String>();
		for (String c : cols) {
			other.add(c.trim().toUpperCase());
		}
		return other.equals(columns);
	}
}
