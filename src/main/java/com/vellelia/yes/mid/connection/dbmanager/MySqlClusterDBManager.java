/*
 * Extends the MySQL manager so that single-table lookups and the catalog snapshot also report
 * partitioning, read from information_schema.PARTITIONS. Both paths run the same base query, which
 * keeps one row per partitioned table in the current database. toPartitionInfo turns that row's
 * method and expression into a PartitionInfo. initDataBaseInfo first lets the superclass fill the
 * rest of the snapshot, then adds one partition entry per table found.
 */
package com.vellelia.yes.mid.connection.dbmanager;

import com.vellelia.yigo.common.util.TypeConvertor;
import com.vellelia.yigo.mid.connection.DataBaseInfo;
import com.vellelia.yigo.mid.connection.IConnectionProfile;
import com.vellelia.yigo.mid.connection.PartitionInfo;
import com.vellelia.yigo.struct.datatable.DataTable;

import java.sql.Connection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * MySQL with partitioned tables: the catalog snapshot also carries each table's partitioning.
 */
public class MySqlClusterDBManager extends MySqlDBManager {
	/**
	 * PARTITION_NAME IS NOT NULL drops tables without partitions, and PARTITION_ORDINAL_POSITION=1
	 * keeps only the first partition row, so each table yields one row. The column order must stay
	 * as written, because toPartitionInfo reads the method from index 1 and the expression from
	 * index 2.
	 */
	private static final String PARTITION_SQL = "SELECT TABLE_NAME, PARTITION_METHOD, PARTITION_EXPRESSION FROM information_schema.PARTITIONS"
			+ " WHERE TABLE_SCHEMA=DATABASE() AND PARTITION_NAME IS NOT NULL AND PARTITION_ORDINAL_POSITION=1";

	public MySqlClusterDBManager(IConnectionProfile profile, Connection connection) {
		super(profile, connection);
	}

	private static PartitionInfo toPartitionInfo(DataTable t, int row) {
		// The linked set keeps the expression's column order and drops repeats. For example, the
		// expression "`id`, `region`" becomes ID, REGION.
		Set<String> columns = new LinkedHashSet<String>();
		String expression = TypeConvertor.toString(t.getObject(row, 2));
		for (String c : expression.split(",")) {
			c = c.replace("`", "").trim();
			if (!c.isEmpty()) {
				columns.add(c.toUpperCase());
			}
		}
		return new PartitionInfo(TypeConvertor.toString(t.getObject(row, 1)), columns);
	}

	/**
	 * Partition method (RANGE, HASH, KEY...) and columns of a table; no method for a table that
	 * is not partitioned.
	 */
	public PartitionInfo getPartitionInfo(String tableKey) throws Throwable {
		// Appending AND works only because PARTITION_SQL ends inside its WHERE clause. The name
		// comparison ignores case.
		DataTable t = execPrepareQuery(PARTITION_SQL + " AND UPPER(TABLE_NAME)=UPPER(?)", tableKey);
		// No row means the table is not partitioned, which is reported as a PartitionInfo with a
		// null method and null columns.
		return t.size() > 0 ? toPartitionInfo(t, 0) : new PartitionInfo(null, null);
	}

	@Override
	public void initDataBaseInfo(DataBaseInfo info) throws Throwable {
		super.initDataBaseInfo(info);
		DataTable t = execQuery(PARTITION_SQL);
		for (int i = 0, size = t.size(); i < size; i++) {
			info.setPartitionInfo(TypeConvertor.toString(t.getObject(i, 0)), toPartitionInfo(t, i));
		}
	}
}
