/*
 * Resolves which data sources hold the record with a given OID within one unit of work, with local
 * maps in front of the shared UnreliableOIDPool. A lookup checks newOrChangeElements, then
 * loadedElements, then the shared pool. On a miss, getDSNTableName queries each source of the
 * table's group for the row. commit pushes changed entries to the shared pool and clears both
 * maps, while rollback just drops them. The maps are created lazily and the class uses no locking.
 */
package com.vellelia.yes.mid.mysqls.oidpool;

import com.vellelia.erp.performance.Performance;
import com.vellelia.yes.mid.base.CoreSetting;
import com.vellelia.yes.mid.connection.dbmanager.mysqls.MultiDBManager;
import com.vellelia.yes.mid.mysqls.group.Group;
import com.vellelia.yes.mid.mysqls.group.meta.TableGroupProp;
import com.vellelia.yes.mid.mysqls.group.meta.TableGroupType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class OIDPool {
	MultiDBManager dbManager;

	/**
	 * Entries read from the shared pool during this unit of work; cleared by commit and rollback.
	 */
	private Map<Long, DSNTableName> loadedElements;
	/**
	 * Entries found by probing or set explicitly; they win over loaded entries and are written to
	 * the shared pool on commit.
	 */
	private Map<Long, DSNTableName> newOrChangeElements;

	public OIDPool(MultiDBManager dbManager) {
		this.dbManager = dbManager;
	}

	private UnreliableOIDPool unreliableOIDPool = UnreliableOIDPool.instance;

	/**
	 * 根据oid获取一个DSNName
	 * 
	 * @param oid
	 * @return DSNName
	 * @throws Throwable
	 */
	public DSNTableName getOneDSNTableName(Long oid) throws Throwable {
		// OIDs 0 and -1 skip every cache and map to the default source; a null oid throws
		// NullPointerException here.
		if (oid.equals(0L) || oid.equals(-1L)) {
			return getDefaultDSN();
		}
		if (newOrChangeElements != null && newOrChangeElements.containsKey(oid)) {
			return newOrChangeElements.get(oid);
		}
		if (loadedElements != null && loadedElements.containsKey(oid)) {
			return loadedElements.get(oid);
		}
		// A null from the shared pool is not stored, so the next call asks the shared pool again.
		DSNTableName newResult = this.unreliableOIDPool.getDSNTableName(oid);
		if (newResult != null) {
			if (loadedElements == null) {
				loadedElements = new HashMap<Long, DSNTableName>();
			}
			loadedElements.put(oid, newResult);
		}
		return newResult;
	}

	/**
	 * 这儿应该是不能在外面保存这个DSNTableName，否则修改要乱了（除非提前查询一遍）
	 * 
	 * @param oid
	 * @param tableGroupPropForDBCheck
	 * @return
	 * @throws Throwable 
	 */
	public DSNTableName getDSNTableName(Long oid, TableGroupProp tableGroupPropForDBCheck) throws Throwable{
		DSNTableName result = getOneDSNTableName(oid);
		if (result == null) {
			// In debug mode only the three grouped types are accepted, and a detail-grouped table
			// must have no head table.
			TableGroupType tableGroupType = tableGroupPropForDBCheck.getFixedType();
			if (Performance.RUN_IN_DEBUG) {
				if (tableGroupType != TableGroupType.HeadTableInGroupByHeadTable
						&& tableGroupType != TableGroupType.HeadTableInGroupByDetailTable
						&& tableGroupType != TableGroupType.DetailTableInGroupByDetailTable)
					throw new RuntimeException("调用错误" + tableGroupPropForDBCheck.getTableName());
				if (tableGroupType == TableGroupType.DetailTableInGroupByDetailTable
						&& tableGroupPropForDBCheck.getHeadTableName() != null) {
					throw new RuntimeException("明细分组表调用错误" + tableGroupPropForDBCheck.getTableName());
				}
			}
			// A head table grouped by its detail table may have rows in several sources, so every
			// source of the detail table's group is checked; other types stop at the first hit.
			boolean isMayMulti = tableGroupType == TableGroupType.HeadTableInGroupByDetailTable ? true : false;
			result = new DSNTableName();
			Group group = tableGroupPropForDBCheck.getGroup();
			if (isMayMulti) {
				group = tableGroupPropForDBCheck.getGroupDetailTable().getGroup();
			}
			String tableName = tableGroupPropForDBCheck.getTableName();
			// Rows inserted in the current request are not in any database yet, so probing is
			// skipped and the result stays empty.
			if (!dbManager.getCacheDBRequest().isNewInsertSOID(tableName, oid)) {
				// Head tables are matched on OID, detail tables on SOID.
				boolean isHeadTable = tableGroupType != TableGroupType.DetailTableInGroupByDetailTable ? true : false;
				// 这儿可以优化。
				for (final String dsnName : group.getAllDSNNames()) {
					if (this.checkOIDDSName(oid, dsnName, tableName, isHeadTable)) {
						result.addDSNName(dsnName);
						if (!isMayMulti) {
							break;
						}
					}
				}
			}
			// An empty result is returned but not cached, so a later call probes again.
			if (!result.isDsnNameEmpty()) {
				if (newOrChangeElements == null) {
					newOrChangeElements = new HashMap<Long, DSNTableName>();
				}
				newOrChangeElements.put(oid, result);// 不区分是从数据库中查出来还是新插入的
				// Written to the shared pool right away as well as at commit.
				unreliableOIDPool.setOIDDSNName(oid, result);
			}
		}
		return result;
	}
	private boolean checkOIDDSName(Long oid, String dsnName, String tableName, boolean isHeadTable) throws SQLException {
		// Sources lacking the table are skipped without a query.
		if (!dbManager.getDBStruct().existTableOrViewName(dsnName, tableName)) {
			return false;
		}
		final Connection connection = dbManager.getConnectionByDSNName(dsnName);
		final String sql;
		if (isHeadTable) {
			sql = new StringBuilder(128).append("SELECT oid FROM ").append(tableName).append(" WHERE OID = ?")
					.toString();
		} else {
			sql = new StringBuilder(128).append("SELECT soid FROM ").append(tableName).append(" WHERE SOID = ?")
					.toString();
		}
		PreparedStatement preparedStatement = null;
		try {
			preparedStatement = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE,
					ResultSet.CONCUR_READ_ONLY);
			preparedStatement.setLong(1, oid);
			Object[] actions = new Object[] { dsnName, ": ", sql, ";#0:", oid };
			int action = Performance.startAction(actions);
			ResultSet rs = preparedStatement.executeQuery();
			Performance.endActive(action, actions);
			// The scrollable result set allows first(), which is true when at least one row
			// matches; closing the statement also closes the result set.
			boolean result = rs.first();
			return result;
		} finally {
			if (preparedStatement != null) {
				preparedStatement.close();
			}
		}
	}
	private DSNTableName getDefaultDSN() {
		String defaultDsnName = CoreSetting.getInstance().getDSNCollection().getDefaultDSN().getName();
		DSNTableName dsnTableName = new DSNTableName(defaultDsnName);
		return dsnTableName;
	}

	/**
	 * @param oid
	 * @param dsnTableName
	 */
	public void setOIDDSNName(Long oid, DSNTableName dsnTableName) {
		// Replaces any earlier entry for the oid; the shared pool sees it only at commit.
		if (newOrChangeElements == null) {
			newOrChangeElements = new HashMap<Long, DSNTableName>();
		}
		newOrChangeElements.put(oid, dsnTableName);
	}

	/**
	 * @param oid
	 * @param dsnName
	 * @param tableNamePostFix
	 */
	public void setOIDDSNName(Long oid, String dsnName, String tableNamePostFix) {
		setOIDDSNName(oid, new DSNTableName(dsnName, tableNamePostFix));
	}

	/**
	 * @param oid
	 * @param dsnName
	 * @param tableNamePostFix
	 * @param newDSNName
	 */
	public void setOIDDSNName(Long oid, String dsnName, String tableNamePostFix, String newDSNName) {
		DSNTableName dsnTableName = new DSNTableName(dsnName, tableNamePostFix);
		// The instance is fresh, so setNewDSNName cannot hit its already-set check.
		dsnTableName.setNewDSNName(newDSNName);
		setOIDDSNName(oid, dsnTableName);
	}

	public void commit() throws Throwable {
		if (newOrChangeElements != null) {
			for (Map.Entry<Long, DSNTableName> entry : newOrChangeElements.entrySet()) {
				Long oid = entry.getKey();
				DSNTableName dsnTableName = entry.getValue();
				// UnreliableOIDPool stores the new names in place of the current ones.
				this.unreliableOIDPool.setOIDDSNName(oid, dsnTableName);
			}
			newOrChangeElements = null;
		}
		// After this, lookups go back to the shared pool.
		loadedElements = null;
	}

	/**
	 * Only the local maps are discarded; anything getDSNTableName already wrote to the shared pool
	 * stays there.
	 */
	public void rollback() {
		if (newOrChangeElements != null) {
			newOrChangeElements.clear();
			newOrChangeElements = null;
		}
		loadedElements = null;
	}
}
