/*
 * Works out and caches, per data object, the column roles and SQL used to maintain a
 * period-balance table. The constructor sorts the main-table columns in two passes: first it finds
 * summed columns that have both _Begin and _End companions, then it files the rest as plain summed
 * or group columns, skipping system fields, the period column and the companions. get builds a
 * struct on first request, attaches a DataMigrationStruct for each loaded migration that targets
 * the object, and stores it in a shared map; remove drops it so the next get rebuilds it. The
 * incremental-table metadata, select SQL and sum indexes are built lazily under the instance lock
 * and then reused.
 */
package com.vellelia.yes.mid.migration.period;

import com.vellelia.yes.meta.datamigration.calculate.MigrationDatabjectParas;
import com.vellelia.yigo.meta.datamigration.MetaDataMigration;
import com.vellelia.yigo.meta.datamigration.MetaDataMigrationList;
import com.vellelia.yigo.meta.datamigration.MetaDataMigrationProfile;
import com.vellelia.yigo.meta.dataobject.MetaColumn;
import com.vellelia.yigo.meta.dataobject.MetaDataObject;
import com.vellelia.yigo.meta.dataobject.MetaTable;
import com.vellelia.yigo.meta.factory.IMetaFactory;
import com.vellelia.yigo.meta.factory.MetaFactory;
import com.vellelia.yigo.struct.datatable.ColumnInfo;
import com.vellelia.yigo.struct.datatable.DataTableMetaData;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Structure of a period-balance target data object (secondary type 6, update strategy 5), cached
 * per data-object key. Columns of the main table (system columns left out): the period column (see
 * MigrationDatabjectParas), summed columns (group type 1; "split" when the table also holds their
 * _Begin and _End columns) and group columns (every other column, the natural key).
 */
public class MigrationStruct {
	/**
	 * Keyed by the key exactly as passed to get, so keys that differ only in case are cached
	 * separately.
	 */
	private static final ConcurrentHashMap<String, MigrationStruct> STRUCTS = new ConcurrentHashMap<String, MigrationStruct>();

	public final MetaDataObject metaDataObject;
	private final MigrationDatabjectParas paras;
	private final List<MetaColumn> dataColumns = new ArrayList<MetaColumn>();
	private final List<MetaColumn> splitDataColumns = new ArrayList<MetaColumn>();
	private final List<MetaColumn> groupColumns = new ArrayList<MetaColumn>();
	private final List<MetaColumn> periodGroupColumns = new ArrayList<MetaColumn>();
	private final List<DataMigrationStruct> dataMigrationStructs = new ArrayList<DataMigrationStruct>();
	/**
	 * These three are built on first use by the synchronized getters and stay null until then.
	 */
	private DataTableMetaData incrDataTableMetaData;
	private String loadIncrSql;
	private int[] incrSumColumnIndexes;

	public MigrationStruct(MetaDataObject metaDataObject) {
		this.metaDataObject = metaDataObject;
		this.paras = new MigrationDatabjectParas(metaDataObject);
		MetaTable main = metaDataObject.getMainTable();
		MetaColumn period = paras.getPeriodColumn();
		List<String> splitParts = new ArrayList<String>();
		// This pass has to finish before the next one, which needs the full list of companion
		// names to skip.
		for (MetaColumn column : main) {
			if (isSum(column) && main.containsKey(getBeginColumnName(column)) && main.containsKey(getEndColumnName(column))) {
				splitDataColumns.add(column);
				// Companion names are lower-cased so the later check ignores case: a summed column
				// bound to Amount makes a column keyed Amount_Begin or amount_begin be skipped.
				splitParts.add(getBeginColumnName(column).toLowerCase());
				splitParts.add(getEndColumnName(column).toLowerCase());
			}
		}
		// Each column lands in at most one list; any column that is not summed, including one with
		// a null group type, becomes a group column.
		for (MetaColumn column : main) {
			if (column.isSystemControlField() || column == period || splitDataColumns.contains(column)
					|| splitParts.contains(column.getKey().toLowerCase()))
				continue;
			if (isSum(column))
				dataColumns.add(column);
			else
				groupColumns.add(column);
		}
	}

	private static boolean isSum(MetaColumn column) {
		// A null group type counts as not summed instead of failing.
		return column.getGroupType() != null && column.getGroupType().intValue() == 1;
	}

	/** The struct of a data object (built on first use); null when the data object is unknown. */
	public static MigrationStruct get(String dataObjectKey) throws Throwable {
		// The check and the put are separate steps, so two threads may each build a struct for the
		// same key; the later put replaces the earlier one.
		MigrationStruct struct = STRUCTS.get(dataObjectKey);
		if (struct == null) {
			IMetaFactory metaFactory = MetaFactory.getGlobalInstance();
			MetaDataObject dataObject = metaFactory.getDataObject(dataObjectKey);
			// An unknown data object is not cached, so each later call asks the factory again.
			if (dataObject == null)
				return null;
			struct = new MigrationStruct(dataObject);
			MetaDataMigrationList list = metaFactory.getDataMigrationList();
			if (list != null) {
				// Every migration profile is loaded to find those whose target matches this
				// object, ignoring case; a profile whose migration cannot be loaded is skipped.
				for (int i = 0; i < list.size(); i++) {
					MetaDataMigrationProfile profile = list.get(i);
					MetaDataMigration migration = metaFactory.getDataMigration(profile.getKey());
					if (migration != null && dataObjectKey.equalsIgnoreCase(migration.getTgtDataObjectKey()))
						struct.dataMigrationStructs.add(new DataMigrationStruct(struct, migration));
				}
			}
			// The struct goes into the shared map only after its migration structs are attached,
			// so readers of the map see it complete.
			STRUCTS.put(dataObjectKey, struct);
		}
		return struct;
	}

	public static void remove(String dataObjectKey) {
		STRUCTS.remove(dataObjectKey);
	}

	public MigrationDatabjectParas getParas() {
		return paras;
	}

	private DataMigrationStruct getDataMigrationStruct(String dataMigrationKey) {
		for (DataMigrationStruct s : dataMigrationStructs) {
			// Linear search ignoring case; a migration that is unknown or does not target this
			// object ends in an exception, not null.
			if (s.metaDataMigration.getKey().equalsIgnoreCase(dataMigrationKey))
				return s;
		}
		throw new RuntimeException("数据迁移" + dataMigrationKey + "不以" + metaDataObject.getKey() + "为目标");
	}

	/** Source rows summed per period: parameters are the period group values, then the period. */
	public String getSumFactDataAsNewSql(String dataMigrationKey) throws Throwable {
		return getDataMigrationStruct(dataMigrationKey).getSumFactDataAsNewSql();
	}

	public String getDistinctPeriodGroupAndPeriodValueSql(String dataMigrationKey) throws Throwable {
		return getDataMigrationStruct(dataMigrationKey).getDistinctPeriodGroupAndPeriodValueSql();
	}

	public MetaColumn getMetaPeriodColumn() {
		return paras.getPeriodColumn();
	}

	/** Columns that partition the periods; none are derived from the metadata. */
	public List<MetaColumn> getMetaPeriodGroupColumns() {
		return periodGroupColumns;
	}

	public List<MetaColumn> getMetaDataColumns() {
		return dataColumns;
	}

	public List<MetaColumn> getMetaSplitDataColumns() {
		return splitDataColumns;
	}

	public List<MetaColumn> getMetaGroupColumns() {
		return groupColumns;
	}

	public static String getBeginColumnName(MetaColumn column) {
		return column.getBindingDBColumnName() + "_Begin";
	}

	public static String getEndColumnName(MetaColumn column) {
		return column.getBindingDBColumnName() + "_End";
	}

	private MetaTable getIncrTable() {
		MetaTable incr = metaDataObject.getErpMigrationIncrTable();
		// Only data objects that have an incremental table support the incremental methods; the
		// others throw.
		if (incr == null)
			throw new RuntimeException(metaDataObject.getKey() + "不是按键迁移的余额数据对象");
		return incr;
	}

	/** Columns of the incremental table in the order getLoadIncrSql selects them. */
	public synchronized DataTableMetaData getIncrDataTableMetaData() {
		if (incrDataTableMetaData == null) {
			DataTableMetaData meta = new DataTableMetaData();
			// Non-persisted columns are left out, and column positions here are the ones
			// getLoadIncrSql selects in.
			for (MetaColumn column : getIncrTable()) {
				if (!column.isPersist())
					continue;
				ColumnInfo info = new ColumnInfo(column.getBindingDBColumnName(), column.getDataType());
				info.setScale(column.getScale());
				meta.addColumn(info);
			}
			incrDataTableMetaData = meta;
		}
		return incrDataTableMetaData;
	}

	/** All rows of the incremental table (paged by the caller, ordered by GroupId). */
	public synchronized String getLoadIncrSql() {
		if (loadIncrSql == null) {
			DataTableMetaData meta = getIncrDataTableMetaData();
			StringBuilder sb = new StringBuilder(256).append("select ");
			for (int i = 0; i < meta.getColumnCount(); i++) {
				if (i > 0)
					sb.append(",");
				// The select list follows the metadata order, so result column i matches
				// ColumnInfo i; columns A and B of table T give "select A,B from T".
				sb.append(meta.getColumnInfo(i).getColumnKey());
			}
			loadIncrSql = sb.append(" from ").append(getIncrTable().getBindingDBTableName()).toString();
		}
		return loadIncrSql;
	}

	/** Period column (when there is one) and GroupId: the merge key of incremental rows. */
	public String[] getPeriodAndGroupIDColumnNames() {
		MetaColumn period = getMetaPeriodColumn();
		// GroupId is a fixed name: a period bound to Period gives [Period, GroupId], and no period
		// gives [GroupId].
		return period == null ? new String[] { "GroupId" } : new String[] { period.getBindingDBColumnName(), "GroupId" };
	}

	/** Indexes (in the incremental rows) of the summed columns. */
	public synchronized int[] getIncrSumColumnIndexes() {
		if (incrSumColumnIndexes == null) {
			DataTableMetaData meta = getIncrDataTableMetaData();
			List<Integer> list = new ArrayList<Integer>();
			// Plain summed columns come first, then split ones; a summed column that the
			// incremental table lacks is skipped, so the array can be shorter than both lists
			// together.
			List<MetaColumn> sums = new ArrayList<MetaColumn>(dataColumns);
			sums.addAll(splitDataColumns);
			for (MetaColumn column : sums) {
				int index = meta.findColumnIndexByKey(column.getBindingDBColumnName());
				if (index >= 0)
					list.add(index);
			}
			// Unboxed into a plain array that is cached and handed to every caller.
			int[] result = new int[list.size()];
			for (int i = 0; i < result.length; i++)
				result[i] = list.get(i);
			incrSumColumnIndexes = result;
		}
		return incrSumColumnIndexes;
	}
}
