/*
 * Derives, from table metadata, which column positions get written on insert and update, their
 * data types, and the bound database names of OID, SOID, VERID and Slock. It then builds SQL for
 * version and lock checks. The constructor walks the columns once, and the insert and update lists
 * always come out identical. Identifiers are escaped through IDBManager.
 */
package com.vellelia.yes.mid.dbcache.commit;

import com.vellelia.yes.mid.dbcache.structure.CacheTable;
import com.vellelia.yes.mid.io.doc.util.DocLockCheckUtil;
import com.vellelia.yigo.meta.dataobject.MetaColumn;
import com.vellelia.yigo.meta.dataobject.MetaTable;
import com.vellelia.yigo.mid.connection.IDBManager;
import com.vellelia.yigo.struct.datatable.ColumnInfo;
import com.vellelia.yigo.struct.datatable.DataTableMetaData;

import java.util.ArrayList;

import org.apache.commons.lang3.ArrayUtils;

class CacheCommitStruct {
	public final MetaTable metaTable;
	public final String tableName;
	/** 需要保存的列索引 */
	public int[] updateKeyIndex;
	/** 需要保存的列索引 */
	public int[] insertKeyIndex;
	/** 需要保存的列的数据类型 */
	public int[] columnFieldTypes;
	public ArrayList<String> updateFieldList;
	public ArrayList<String> insertFieldList;

	/**
	 * Stays 0 when no OID column is found.
	 */
	public int oidColumnIndex;
	public String oidDBColumnName;
	public int soidColumnIndex;
	public String soidDBColumnName;
	/**
	 * Stays -1 when there is no VERID column or the table is a BPM table.
	 */
	public int veridColumnIndex = -1;
	public String veridDBColumnName;

	public String slockDBColumnName;

	/**
	 * Cached prefix of the count query, built on the first call and reused, so later calls must
	 * use the same table and escaping.
	 */
	private String checkUpdateVerIDSql_Tmp;

	public CacheCommitStruct(final MetaTable metaTable, final DataTableMetaData tableMetaData) {
		super();
		this.metaTable = metaTable;
		this.tableName = metaTable.getBindingDBTableName();
		int fieldSize = tableMetaData.getColumnCount();
		this.updateFieldList = new ArrayList<>(fieldSize);
		this.insertFieldList = new ArrayList<>(fieldSize);
		ArrayList<Integer> updateKeyIndex = new ArrayList<>(fieldSize);
		ArrayList<Integer> insertKeyIndex = new ArrayList<>(fieldSize);
		this.columnFieldTypes = new int[fieldSize];
		for (int i = 0; i < fieldSize; i++) {
			ColumnInfo columnInfo = tableMetaData.getColumnInfo(i);
			String columnKey = columnInfo.getColumnKey();
			MetaColumn metaColumn = metaTable.get(columnKey);
			// Columns unknown to the MetaTable are neither saved nor recorded as OID, SOID, VERID
			// or Slock.
			if (metaColumn == null) {
				continue;
			}
			// On BPM tables VERID falls through to the else branch and is saved like an ordinary
			// column.
			if (columnKey.equalsIgnoreCase("VERID") && !CacheTable.isBPMTable(this.tableName)) {
				this.veridColumnIndex = i;
				this.veridDBColumnName = metaColumn.getBindingDBColumnName();
				// When checked individually, VERID and Slock leave both save lists, but their
				// database names are still recorded for the check SQL.
				if (DocLockCheckUtil.getCheckIndividually()) {
					// 单独检查版本时，版本号字段不参与保存
					continue;
				}
			} else if (columnKey.equalsIgnoreCase("Slock")) {
				this.slockDBColumnName = metaColumn.getBindingDBColumnName();
				if (DocLockCheckUtil.getCheckIndividually()) {
					// 单独检查版本时，锁字段不参与保存
					continue;
				}
			} else {
				if (columnKey.equalsIgnoreCase("OID")) {
					this.oidColumnIndex = i;
					this.oidDBColumnName = metaColumn.getBindingDBColumnName();
				} else if (columnKey.equalsIgnoreCase("SOID")) {
					this.soidColumnIndex = i;
					this.soidDBColumnName = metaColumn.getBindingDBColumnName();
				}
			}
			// OID and SOID positions were already recorded above, so they stay known even if
			// skipped here.
			if (!metaColumn.isPersist() || metaColumn.isIgnoreSave()) {
				continue;
			}
			// 不写项不要保存到数据库
			if (!columnInfo.isHasWriteRights()) {
				continue;
			}
			// Indexed by table column position; positions not saved keep type 0.
			this.columnFieldTypes[i] = columnInfo.getDataType();
			this.insertFieldList.add(columnKey);
			insertKeyIndex.add(i);
			this.updateFieldList.add(columnKey);
			updateKeyIndex.add(i);
		}
		this.insertKeyIndex = ArrayUtils.toPrimitive(insertKeyIndex.toArray(new Integer[insertKeyIndex.size()]));
		this.updateKeyIndex = ArrayUtils.toPrimitive(updateKeyIndex.toArray(new Integer[updateKeyIndex.size()]));
	}

	/**
	 * Example: size=3 gives "select count(oid) count from table where oid in(?,?,?) and slock =
	 * ?", binding size OIDs then one lock value. A size below 1 still yields one placeholder.
	 */
	public String getCheckUpdateVerIDSql(final IDBManager dbManager, final int size) {
		if (this.checkUpdateVerIDSql_Tmp == null) {
			StringBuilder sb = new StringBuilder(256);
			sb.append("select count(");
			dbManager.appendKeyWordEscape(sb, this.oidDBColumnName).append(") count from ");
			dbManager.appendKeyWordEscape(sb, this.tableName).append(" where ");
			dbManager.appendKeyWordEscape(sb, this.oidDBColumnName).append(" in(?");
			this.checkUpdateVerIDSql_Tmp = sb.toString();
		}
		StringBuilder sb = new StringBuilder(256 + size * 2);
		sb.append(this.checkUpdateVerIDSql_Tmp);
		for (int i = 1; i < size; i++) {
			sb.append(",?");
		}
		sb.append(") and ");
		dbManager.appendKeyWordEscape(sb, this.slockDBColumnName).append("  = ? ");
		return sb.toString();
	}

	/**
	 * 为删除的单据行在删除之前，生成检查版本的更新语句
	 */
	public String getCheckVerIDBeforeDeleteSql(final IDBManager dbManager) {
		// Parameters bind in order slock, oid, soid when the table has SOID, then verid.
		StringBuilder sb = new StringBuilder(256);
		sb.append("update ");
		dbManager.appendKeyWordEscape(sb, this.tableName).append(" set ");
		dbManager.appendKeyWordEscape(sb, this.slockDBColumnName).append("=? where ");
		dbManager.appendKeyWordEscape(sb, this.oidDBColumnName).append("=? and ");
		if (this.soidDBColumnName != null) {
			dbManager.appendKeyWordEscape(sb, this.soidDBColumnName).append("=? and ");
		}
		dbManager.appendKeyWordEscape(sb, this.veridDBColumnName).append("=?");
		return sb.toString();
	}
}
