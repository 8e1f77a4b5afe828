/*
 * Persists a Document's tables to the database through an IDBManager, using the MetaDataObject's
 * table and column metadata to build delete, update and insert statements. save runs the checks
 * first (relation proxy, the "Save" security provider, document lock, uniqueness of primary
 * columns) and only then writes. saveDiret handles the main table by the data object's secondary
 * type and the document type, then writes every other non-hidden table through saveTable. The
 * constructor captures the document's VERID, which is later written into history rows beside each
 * row's original VERID.
 */
package com.vellelia.erp.mid.io.doc;

import com.vellelia.yes.common.util.ReflectUtil;
import com.vellelia.yes.mid.connection.DBUtil;
import com.vellelia.yes.mid.connection.dbmanager.PSArgs;
import com.vellelia.yes.mid.connection.dbmanager.mysqls.MultiDBManager;
import com.vellelia.yes.mid.io.doc.DocLockCheck;
import com.vellelia.yes.mid.relation.RelationProxy;
import com.vellelia.yigo.common.util.TypeConvertor;
import com.vellelia.yigo.meta.dataobject.MetaColumn;
import com.vellelia.yigo.meta.dataobject.MetaDataObject;
import com.vellelia.yigo.meta.dataobject.MetaHistory;
import com.vellelia.yigo.meta.dataobject.MetaSecurityProvider;
import com.vellelia.yigo.meta.dataobject.MetaSecurityProviderCollection;
import com.vellelia.yigo.meta.dataobject.MetaTable;
import com.vellelia.yigo.meta.path.MetaRelationProxy;
import com.vellelia.yigo.meta.path.MetaSecurityFilter;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.base.MidCoreException;
import com.vellelia.yigo.mid.connection.IDBManager;
import com.vellelia.yigo.mid.extend.ISecurityProvider;
import com.vellelia.yigo.struct.datatable.ColumnInfo;
import com.vellelia.yigo.struct.datatable.DataTable;
import com.vellelia.yigo.struct.datatable.DataTableMetaData;
import com.vellelia.yigo.struct.document.Document;
import com.vellelia.yigo.struct.document.SaveFilterMap;
import com.vellelia.yigo.struct.document.TableSaveFilterDetail;
import com.vellelia.yigo.tools.ve.VE;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

public class ERPDocSave {

	private Document doc = null;
	private MetaDataObject metaDataObject = null;
	private SaveFilterMap saveFilterMap = null;
	private MetaTable mainTable = null;
	/**
	 * Document VERID as it was at construction; saveTable writes it into each history row, so it
	 * is unaffected by the VERID increments made during the save.
	 */
	private Integer VERID = 0;

	public ERPDocSave(Document doc, SaveFilterMap saveFilterMap, MetaDataObject metaDataObject) {
		this.doc = doc;
		this.metaDataObject = metaDataObject;
		this.saveFilterMap = saveFilterMap;
		this.mainTable = metaDataObject.getMainTable();
		this.VERID = doc.getVERID();// 原来的Doc的VERID

	}

	/**
	 * Returns true on success; every failed check or write surfaces as a thrown Throwable rather
	 * than false.
	 */
	public boolean save(DefaultContext context) throws Throwable {
		IDBManager dbManager = context.getDBManager();
		VE ve = context.getVE();
		MetaSecurityFilter securityFilter = ve.getMetaFactory().getSecurityFilter(null);
		// The relation proxy check runs only when a security filter is configured; its
		// implementation class is loaded by name and must implement RelationProxy, or the cast
		// throws.
		if (securityFilter != null) {
			MetaRelationProxy proxy = securityFilter.getRelationproxy();
			String impl = proxy.getImpl();
			Class<?> pxyClass = Class.forName(impl);
			Object o = pxyClass.newInstance();// 反射构建对象
			RelationProxy relationProxy = (RelationProxy) o; // 强制类型转换 !
			relationProxy.checkDoc(ve, dbManager, doc, 2, proxy.isCache());
		}
		// All checks, including taking the document lock, finish before any row is written.
		check(context);
		saveDiret(context, dbManager);
		return true;
	}

	private void check(DefaultContext context) throws Throwable {
		IDBManager dbManager = context.getDBManager();
		VE ve = context.getVE();
		// 权限检查
		preSecurityCheck(ve);
		DocLockCheck.checkAndLock(context.getEnv(), doc, metaDataObject, dbManager);
		MetaTable mainTable = this.metaDataObject.getMainTable();
		// The uniqueness check applies only to a main table marked unique-primary, and always
		// reads the main table's data from the document.
		if (mainTable != null && mainTable.isUniquePrimary()) {
			preCheck4UniquePrimary(dbManager, doc.get(mainTable.getKey()), mainTable);
		}
	}

	private void preSecurityCheck(VE ve) throws Throwable {
		MetaSecurityProviderCollection securityProviderCollection = metaDataObject.getSecurityProviderCollection();
		if (securityProviderCollection != null) {
			// Only a provider registered under the key "Save" takes part; a missing entry or an
			// empty provider name skips the check.
			MetaSecurityProvider metaProvider = securityProviderCollection
					.get("Save");
			if (metaProvider != null) {
				String provider = metaProvider.getProvider();
				if (provider != null && !provider.isEmpty()) {
					// 利用反射新建Provider实例
					ISecurityProvider securityProvider = (ISecurityProvider) ReflectUtil.newInstance(provider);
					// 调用Provider的方法进行处理
					if (securityProvider != null) {
						// The provider rejects the save by throwing; its result is not inspected.
						securityProvider.doCheck(ve, metaDataObject.getKey(), doc);

					}
				}
			}
		}
	}

	public void saveDiret(DefaultContext context, IDBManager dbManager) throws Throwable {
		if (mainTable != null) {
			DataTable tableData = doc.get(mainTable.getKey());

			// 二级类型为6或8时直接保存主表
			if (metaDataObject.getSecondaryType() == 6
					|| metaDataObject.getSecondaryType() == 8) {
				saveTable(context, dbManager, tableData, mainTable);
			} else {
				// Document type 1 either saves the changed main row or, when row 0 is unchanged,
				// only raises VERID; document type 2 only raises DVERID; any other type writes
				// nothing to the main table.
				if (doc.getDocumentType() == 1) {
					// 如果主表发生更新:判断主表发生变化
					if (tableData.getState(0) != 0) {
						saveTable(context, dbManager, tableData, mainTable);
					} else {
						// 单独更新版本号
						saveMainTableVersionID(tableData, mainTable, dbManager, doc.getOID(), true);
					}
					// Runs after the main table is written and before the other tables are saved.
					doc.reSetIDValue();
				} else if (doc.getDocumentType() == 2) {
					saveMainTableVersionID(tableData, mainTable, dbManager, doc.getOID(), false);
				}
			}
		}
		// Each remaining table is saved in collection order; hidden tables and the main table,
		// already handled above, are skipped.
		for (MetaTable table : metaDataObject.getTableCollection()) {
			if (table == mainTable) {
				continue;
			}
			if (table.isHidden()) {
				continue;
			}
			DataTable tableData = doc.get(table.getKey());
			saveTable(context, dbManager, tableData, table);
		}
	}

	/**
	 * Only row 0 is checked, so the table is treated as holding a single row.
	 */
	private void preCheck4UniquePrimary(IDBManager dbManager, DataTable table, MetaTable metaTable) throws Throwable {
		//存在性检查
		if(table == null || table.size() == 0) {
			return;
		}
		//未修改时,没必要做检查 
		if(table.getState(0) == 0) {
			return;
		}
		String OIDDBKey = metaTable.getOIDColumn().getBindingDBColumnName();
		String DBTableName = metaTable.getBindingDBTableName();		
				
		//首先将独立子表变成数据库独占锁
		
		dbManager.setRowLock(DBTableName, OIDDBKey, -1l);
		//查找出所有的主键字段
		ArrayList<MetaColumn> primaryColumnList = new ArrayList<>();
		ArrayList<String> conditionFieldKeyList = new ArrayList<>();
		
		MetaColumn metaColumn = null;
		Iterator<Map.Entry<String, MetaColumn>> itColumnEntry = metaTable.entryIterator();
		Map.Entry<String, MetaColumn> columnEntry = null;
		// The primary columns keep the metadata iteration order, and that order must match between
		// the SQL conditions and the bound arguments below.
		while(itColumnEntry.hasNext()) {
			columnEntry = itColumnEntry.next();
			metaColumn = columnEntry.getValue();
			if(metaColumn.getIsPrimary()) {
				primaryColumnList.add(metaColumn);
				conditionFieldKeyList.add(metaColumn.getBindingDBColumnName());
			}
		}
		
		ArrayList<String> resultFieldKeyList = new ArrayList<>();
		resultFieldKeyList.add(OIDDBKey);
		
		// Selects the OID column of every row whose primary columns equal the given values.
		String sql = DBUtil.getQuerySQL(dbManager, resultFieldKeyList, DBTableName, conditionFieldKeyList);
		
		PreparedStatement ps = null;
		ResultSet rs = null;
	
		try {
			ps = dbManager.preparedQueryStatement(sql);
			PSArgs args = new PSArgs();
			for(MetaColumn column : primaryColumnList) {
				args.addArg(column.getDataType(), table.getObject(0, column.getKey()));
			}
			rs = dbManager.executeQuery(ps, sql, args);
			// A match is allowed only when the row is not in state 1, the single match has this
			// row's OID, and no second match follows; for example, a state-2 row with OID 5 passes
			// when the only hit is OID 5, and fails when the hit is OID 7.
			if(rs.next()) {
				//新增,表示子表数据已存在
				if(table.getState(0) == 1) {
					throw new MidCoreException(14, MidCoreException.formatMessage(null, 14));
				}
				
				Long OOID = (Long) table.getObject(0, "OID");
				Long OID = rs.getLong(1);
				if(!OID.equals(OOID)) {
					throw new MidCoreException(14, MidCoreException.formatMessage(null, 14));
				}
				if(rs.next()) {
					throw new MidCoreException(14, MidCoreException.formatMessage(null, 14));					
				}	
			}
		} finally {
			if(rs != null) {
				rs.close();
			}
			if(ps != null) {
				ps.close();
			}
		}
	}
	
	/**
	 * 保存表数据
	 * 
	 * @param table
	 * @throws Throwable
	 */
	private final void saveTable(DefaultContext context, IDBManager dbManager, DataTable table, MetaTable metaTable)
			throws Throwable {
		// With no filter map, or no entry for this table, every eligible column is saved.
		TableSaveFilterDetail tableSaveFilter = saveFilterMap == null ? null
				: (TableSaveFilterDetail) saveFilterMap.get(metaTable.getKey());// 获取保存过滤信息
		if (tableSaveFilter != null && (tableSaveFilter.getSaveType() == 2)) {
			return;
		}
		if (table == null) {
			return;
		}
		if (!metaTable.isPersist()) {
			return; // 非持久化表不作保存处理
		}
		// The row loop below also handles state-3 rows, so they must be visible to iteration.
		table.setShowDeleted(true);
		int fieldSize = table.getMetaData().getColumnCount();

		// 获取OID名字，如果为空直接抛出异常返回
		if (metaTable.getOIDColumn() == null) {
			throw new MidCoreException(41, MidCoreException
					.formatMessage(null, 41, new Object[] { metaTable.getKey() }));
		}
		String OIDDBKey = metaTable.getOIDColumn().getBindingDBColumnName();

		ArrayList<String> updateFieldList = new ArrayList<String>(fieldSize);// 更新字段
		ArrayList<String> insertFieldList = new ArrayList<String>(fieldSize);// 插入字段

		ArrayList<Integer> updateKeyIndex = new ArrayList<Integer>(fieldSize); // 更新时记录变更字段index
		ArrayList<Integer> insertKeyIndex = new ArrayList<Integer>(fieldSize); // 插入时记录变更字段index

		HashSet<String> onlySet = null;
		HashSet<String> excludeSet = null;

		if (tableSaveFilter != null) {
			if (tableSaveFilter.getSaveType() == 3) {
				onlySet = tableSaveFilter.getFieldKeySet();
			} else if (tableSaveFilter.getSaveType() == 4) {
				excludeSet = tableSaveFilter.getFieldKeySet();
			}
		}
		DataTableMetaData tableMetaData = table.getMetaData();
		int[] columnFieldTypes = new int[fieldSize];
		// Builds the column lists for the SQL together with the data-table indexes of those
		// columns, so parameter i of each statement comes from column index list i.
		for (int i = 0; i < fieldSize; i++) {
			ColumnInfo columnInfo = tableMetaData.getColumnInfo(i);
			columnFieldTypes[i] = columnInfo.getDataType();
			String key = columnInfo.getColumnKey();
			MetaColumn metaColumn = metaTable.get(key);
			if (metaColumn == null || !metaColumn.isPersist() || metaColumn.isIgnoreSave()) {
				continue; // 非持久化字段不作保存处理
			}
			// System control fields bypass both the save-type-3 "only" set and the save-type-4
			// "exclude" set.
			if (!(metaColumn.isSystemControlField() || onlySet == null || (onlySet != null && onlySet.contains(key)))) {
				continue;
			}
			if (!(metaColumn.isSystemControlField() || excludeSet == null
					|| (excludeSet != null && !excludeSet.contains(key)))) {
				continue;
			}
			if (!columnInfo.isHasWriteRights()) {
				continue;
			}
			String dbKey = metaTable.get(key).getBindingDBColumnName();
			insertFieldList.add(dbKey);
			insertKeyIndex.add(i);
			// System control fields are written on insert but never in the update's SET list.
			if (!metaColumn.isSystemControlField()) {
				updateFieldList.add(dbKey);
				updateKeyIndex.add(i);
			}
		}

		// Bookmarks of the updated and deleted rows, used after the batches to write history rows.
		ArrayList<Integer> needLogs = new ArrayList<Integer>();
		String insertHistorySql = null;
		PreparedStatement ps4History = null;

		PreparedStatement deletePS = null;
		int deleteCount = 0;

		PreparedStatement updatePS = null;
		int updateCount = 0;

		PreparedStatement insertPS = null;
		int insertCount = 0;
		try {
			table.beforeFirst();
			// Each statement is prepared once, on the first row that needs it, so a table with no
			// changes prepares none.
			while (table.next()) {
				int rowState = table.getState();
				if (rowState == 3) {
					needLogs.add(table.getBookmark());
					if (deletePS == null) {
						deletePS = dbManager
								.preparedUpdateStatement(
										DBUtil.getDeleteSQL(dbManager, metaTable.getBindingDBTableName(), OIDDBKey));
					}
					dbManager.setParameter(deletePS, 1, (Long) table.getObject("OID"), 1010);
					deletePS.addBatch();
					// Batches run every 100 rows; with 250 deleted rows, executeBatch runs at 100
					// and at 200, and the last 50 run after the loop.
					if (++deleteCount == 100) {
						deletePS.executeBatch();
						deleteCount = 0;
					}
				} else if (rowState == 2) {
					needLogs.add(table.getBookmark());
					if (updatePS == null) {
						String VERIDDBKey = metaTable.getVERIDColumn().getBindingDBColumnName();
						updatePS = dbManager.preparedUpdateStatement(DBUtil.getUpdateSQL(dbManager,
								metaTable.getBindingDBTableName(), updateFieldList, VERIDDBKey, OIDDBKey));
					}
					// Parameters are the update columns in updateKeyIndex order, then the OID for
					// the WHERE clause.
					int parameterIndex = 1;
					Object[] rv = table.impl_getRow();
					for (int index : updateKeyIndex) {// 只有更新字段，不包括版本号
						Object value = rv[index];
						dbManager.setParameter(updatePS, parameterIndex++, value, columnFieldTypes[index]);
					}
					// OID作为条件要处理
					dbManager.setParameter(updatePS, parameterIndex++, (Long) table.getObject("OID"), 1010);
					
					if (dbManager instanceof MultiDBManager) {
						((MultiDBManager) dbManager).setParameterSOID(updatePS, table.getLong("SOID"));
					}

					// Raised only in memory after the parameters are bound, so the bound values
					// are not affected.
					table.setInt("VERID", TypeConvertor.toInteger(table.getObject("VERID")) + 1);
					updatePS.addBatch();
					if (++updateCount == 100) {
						updatePS.executeBatch();
						updateCount = 0;
					}
				} else if (rowState == 1) {
					int parameterIndex = 1;
					if (insertPS == null) {
						insertPS = dbManager.preparedUpdateStatement(DBUtil.getInsertSQL(dbManager,
								metaTable.getBindingDBTableName(), insertFieldList));
					}
					Object[] rv = table.impl_getRow();
					for (int index : insertKeyIndex) {
						Object value = rv[index];
						dbManager.setParameter(insertPS, parameterIndex++, value, columnFieldTypes[index]);
					}
					insertPS.addBatch();
					if (++insertCount == 100) {
						insertPS.executeBatch();
						insertCount = 0;
					}
				}
			}
			// Leftover partial batches run in the order delete, update, insert; a count of 0 means
			// everything was already executed at a multiple of 100.
			if (deletePS != null && deleteCount > 0) {
				deletePS.executeBatch();
			}
			if (updatePS != null && updateCount > 0) {
				updatePS.executeBatch();
			}
			if (insertPS != null && insertCount > 0) {
				insertPS.executeBatch();
			}

			// History is written only when the data object supports it, one row per bookmark,
			// after all batches have run.
			MetaHistory metaHistory = metaDataObject.getHistory();
			if (metaHistory != null && metaHistory.isSupport()) {
				for (Integer bookmark : needLogs) {
					table.setBookmark(bookmark);
					PSArgs args = new PSArgs();
					// Uses the original values of the insert columns, minus VERID, then the row's
					// original VERID and the document's VERID captured at construction, which is
					// the argument order the history insert expects.
					for (int index : insertKeyIndex) {
						String columnKey = table.getMetaData().getColumnInfo(index).getColumnKey();
						if ("VERID".equalsIgnoreCase(columnKey)) {
							continue;
						}
						Object orgValue = table.getOriginalObject(index);
						args.addArg(table.getMetaData().getColumnInfo(index).getDataType(), orgValue);
					}
					args.addArg(1001, table.getOriginalObject("VERID"));
					args.addArg(1001, VERID);

					if (ps4History == null) {
						insertHistorySql = DBUtil.getHistoryInsertSQL(dbManager, metaTable.getHistoryTableName(),
								insertFieldList);
						ps4History = dbManager.preparedUpdateStatement(insertHistorySql);
					}
					dbManager.executeUpdate(ps4History, insertHistorySql, args);
				}
			}
		} finally {
			if (ps4History != null) {
				ps4History.close();
			}
			if (deletePS != null) {
				deletePS.close();
			}
			if (updatePS != null) {
				updatePS.close();
			}
			if (insertPS != null) {
				insertPS.close();
			}
		}
	}

	/**
	 * 单独保存主表版本号
	 * 
	 * @param tableData
	 * @param mainTable
	 * @param dbManager
	 * @param OID
	 * @throws Throwable
	 */
	private final static void saveMainTableVersionID(DataTable tableData, MetaTable mainTable, IDBManager dbManager,
			long OID, boolean updateVERID) throws Throwable {

		if (!mainTable.isPersist()) {
			return;
		}
		String OIDDBKey = mainTable.getOIDColumn().getBindingDBColumnName();
		// A true flag selects VERID and false selects DVERID, for both the database column and the
		// in-memory field.
		String versionFieldKEY = updateVERID ? "VERID" : "DVERID";
		String versionKEY = mainTable.get(versionFieldKEY).getBindingDBColumnName();
		String sql = DBUtil.getUpdateSQL(dbManager, mainTable.getBindingDBTableName(), null, versionKEY, OIDDBKey);
		PreparedStatement ps = null;
		try {
			ps = dbManager.preparedUpdateStatement(sql);
			PSArgs args = new PSArgs();
			args.addLongArg(OID);
			dbManager.executeUpdate(ps, sql, args);
		} finally {
			if (ps != null) {
				ps.close();
			}
		}
		// The in-memory value in row 0 is raised by one only after the database update has
		// succeeded, so a failed update leaves it unchanged.
		if (tableData != null) {
			int oldValue = (Integer) tableData.getObject(0, versionFieldKEY);
			tableData.setInt(0, versionFieldKEY, oldValue + 1);
		}
	}

}
