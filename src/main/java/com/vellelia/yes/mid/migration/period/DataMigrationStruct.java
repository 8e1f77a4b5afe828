/*
 * Builds the SQL text that reads the rows of one data migration's source data object and totals
 * them into the columns of the target described by the shared MigrationStruct. The FROM part, the
 * status filter, the two target-column maps and the final totalling query are each built on first
 * use and then cached on the instance; only the condition filter is rebuilt on each call.
 * initColumns fills the maps that turn each target column into a source SQL expression, and both
 * public query builders read those maps. The distinct query selects the period group expressions
 * and then the period expression, the same order in which the totalling query puts its "=?"
 * placeholders.
 */
package com.vellelia.yes.mid.migration.period;

import com.vellelia.erp.parsexmlformulatosql.FormulaToSqlPart;
import com.vellelia.yigo.common.util.TypeConvertor;
import com.vellelia.yigo.meta.commondef.MetaStatus;
import com.vellelia.yigo.meta.commondef.MetaStatusCollection;
import com.vellelia.yigo.meta.datamigration.MetaDMSourceField;
import com.vellelia.yigo.meta.datamigration.MetaDMSourceTable;
import com.vellelia.yigo.meta.datamigration.MetaDMSourceTableCollection;
import com.vellelia.yigo.meta.datamigration.MetaDataMigration;
import com.vellelia.yigo.meta.dataobject.MetaColumn;
import com.vellelia.yigo.meta.dataobject.MetaDataObject;
import com.vellelia.yigo.meta.dataobject.MetaTable;
import com.vellelia.yigo.meta.factory.IMetaFactory;
import com.vellelia.yigo.meta.factory.MetaFactory;
import com.vellelia.yigo.meta.util.MetaUtil;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds one MetaDataMigration together with the MigrationStruct that supplies the target's period,
 * period group, data, split data and group columns.
 */
class DataMigrationStruct {
	private final MigrationStruct migrationStruct;
	public final MetaDataMigration metaDataMigration;

	/**
	 * Null until getFromPartInSql runs; the status clause, the two maps and the totalling query
	 * below are cached in the same way.
	 */
	private String fromPartInSql;
	private String statusWhereClause;
	/**
	 * Both maps are keyed by target main-table column; a target column that no source field names
	 * has no entry.
	 */
	private Map<MetaColumn, MetaDMSourceField> tgtColumnToDMSourceField;
	private Map<MetaColumn, String> tgtColumnToSrcSqlPart;

	private String sumFactDataAsNewSql;

	public DataMigrationStruct(MigrationStruct migrationStruct, MetaDataMigration metaDataMigration) {
		this.migrationStruct = migrationStruct;
		this.metaDataMigration = metaDataMigration;
	}

	/**
	 * With one source table and no custom FROM text, the result is that table's bound DB name;
	 * with two it joins them on OID or SOID; with more than two a custom FROM text is required.
	 */
	private String getFromPartInSql() throws Throwable {
		if (fromPartInSql == null) {
			IMetaFactory metaFactory = MetaFactory.getGlobalInstance();
			MetaDataObject srcMetaDataObject = metaFactory.getDataObject(metaDataMigration.getSrcDataObjectKey());

			MetaDMSourceTableCollection metaDMSourceTableCollection = metaDataMigration.getSourceTableCollection();

			String fromPartInSql = metaDataMigration.getFromPartInSql();
			int metaDMSourceTableSize = metaDMSourceTableCollection.size();

			if (metaDMSourceTableSize == 1) {// 只有一张表.
				this.fromPartInSql = fromPartInSql.isEmpty() ? //
						srcMetaDataObject.getTable(metaDMSourceTableCollection.get(0).getKey())
								.getBindingDBTableName()
						: fromPartInSql;

			} else if (metaDMSourceTableCollection.size() > 2) {// 多于两张表,无法自动识别表之间的对应关系
				if (fromPartInSql.isEmpty()) {
					throw new RuntimeException("目前迁移多余两张表，需要在metaDataMigration中设置fromPartInSql属性");
				}
				this.fromPartInSql = fromPartInSql;
			} else {// 两张表
				if (fromPartInSql.isEmpty()) {// 用户没有自定义.用主子表
					MetaTable srcMetaTable0 = srcMetaDataObject.getTable(metaDMSourceTableCollection.get(0).getKey());
					MetaTable srcMetaTable1 = srcMetaDataObject.getTable(metaDMSourceTableCollection.get(1).getKey());
					MetaTable srcMainTable = srcMetaDataObject.getMainTable();
					StringBuilder sb = new StringBuilder(128);
					sb.append(srcMetaTable0.getBindingDBTableName()).append(" join ")//
							.append(srcMetaTable1.getBindingDBTableName()).append(" on ")//
							.append(srcMetaTable0.getBindingDBTableName()).append(".");
					sb.append(srcMainTable == srcMetaTable0 ? "OID" : "SOID");

					sb.append("=").append(srcMetaTable1.getBindingDBTableName()).append(".");

					sb.append(srcMainTable == srcMetaTable1 ? "OID" : "SOID");
					this.fromPartInSql = sb.toString();
				} else {
					this.fromPartInSql = fromPartInSql;
				}
			}

		}
		// The local fromPartInSql declared in the if block is out of scope here, so this returns
		// the cached field.
		return fromPartInSql;
	}

	/**
	 * Gives an empty string when no status field key is set, and that empty string is cached too,
	 * so the lookup runs once.
	 */
	private String getStatusWhereClause() throws Throwable {
		if (statusWhereClause == null) {
			IMetaFactory metaFactory = MetaFactory.getGlobalInstance();
			MetaDataObject srcMetaDataObject = metaFactory.getDataObject(metaDataMigration.getSrcDataObjectKey());
			MetaDMSourceTableCollection metaDMSourceTableCollection = metaDataMigration.getSourceTableCollection();
			int metaDMSourceTableSize = metaDMSourceTableCollection.size();

			StringBuilder sb = new StringBuilder(128);
			String statusFieldKey = metaDataMigration.getStatusFieldKey();
			String statusValue = metaDataMigration.getStatusValue();
			if (statusFieldKey != null && statusFieldKey.length() > 0) {
				// The main table's name is put in front of the column only when the FROM part can
				// list more than one table.
				if (metaDMSourceTableSize > 1) {// 多于1张表
					sb.append(srcMetaDataObject.getMainTable().getBindingDBTableName()).append(".");
				}

				sb.append(statusFieldKey).append(">=");

				MetaStatusCollection statuses = MetaUtil.getStatusCollection(metaFactory, srcMetaDataObject);
				// Matches statusValue to a status key ignoring case. Example: with key "Status", a
				// status whose value is 20 and two source tables whose main table is bound to T,
				// the clause is "T.Status>=20".
				for (MetaStatus status : statuses) {
					if (status.getKey().equalsIgnoreCase(statusValue)) {
						sb.append(status.getValue());
						break;
					}
				}
			}
			this.statusWhereClause = sb.toString();
		}
		return this.statusWhereClause;
	}

	private String getConditionWhereClause() throws Throwable {
		FormulaToSqlPart sqlPart = new FormulaToSqlPart();
		String condition = metaDataMigration.getCondition();
		if (StringUtils.isNotEmpty(condition)) {
			// If the condition cannot be converted, the error is passed to the caller rather than
			// running without the condition filter.
			String sqlPartCondition = sqlPart.toSqlPart(condition);
			return sqlPartCondition;
		} else {
			// Null tells getSumFactDataAsNewSql to add no condition filter.
			return null;
		}
	}

	/**
	 * Builds both maps into locals and assigns the fields only at the end, so if a conversion
	 * throws, the fields stay null and the next call starts over.
	 */
	private void initColumns() throws Throwable {
		if (this.tgtColumnToDMSourceField == null) {
			Map<MetaColumn, MetaDMSourceField> tmp = new HashMap<MetaColumn, MetaDMSourceField>();
			Map<MetaColumn, String> tmpTgtColumnToSrcSqlPart = new HashMap<MetaColumn, String>();

			MetaTable tgtMetaTable = this.migrationStruct.metaDataObject.getMainTable();
			FormulaToSqlPart formulaToSqlPart = new FormulaToSqlPart();

			for (MetaDMSourceTable metaDMSourceTable : this.metaDataMigration.getSourceTableCollection()) {
				for (MetaDMSourceField metaDMSourceField : metaDMSourceTable) {
					String tgtFieldKey = metaDMSourceField.getTargetFieldKey();
					MetaColumn tgtMetaColumn = tgtMetaTable.get(tgtFieldKey);
					// If two source fields name the same target column, the one read later
					// replaces the earlier entry in both maps.
					tmp.put(tgtMetaColumn, metaDMSourceField);

					String srcSqlPart = metaDMSourceField.getDefinition();
					// Type 0 puts the table key in front of the definition, type 1 converts the
					// definition as a formula, and any other type keeps the definition text as it
					// is.
					if (metaDMSourceField.getType().intValue() == 0) {
						srcSqlPart = metaDMSourceTable.getTableKey() + "." + srcSqlPart;
					} else if (metaDMSourceField.getType().intValue() == 1) {
						srcSqlPart = formulaToSqlPart.toSqlPart(metaDMSourceField.getDefinition());
					}

					// Every field whose opSign is not 2 is wrapped in sum(); only type 0 fields
					// can be negated. Example: type 0, definition "Amount", table key "T",
					// negative, gives "sum(0-T.Amount)".
					if (metaDMSourceField.getOpSign().intValue() != 2) {
						if (metaDMSourceField.getType().intValue() == 0) {
							if (metaDMSourceField.getIsNegtive() == true) {// 要扭负
								srcSqlPart = "0-" + srcSqlPart;
							}
						}
						srcSqlPart = "sum(" + srcSqlPart + ")";
					}
					tmpTgtColumnToSrcSqlPart.put(tgtMetaColumn, srcSqlPart);
				}
			}

			this.tgtColumnToDMSourceField = tmp;
			this.tgtColumnToSrcSqlPart = tmpTgtColumnToSrcSqlPart;
		}
	}

	/**
	 * 返回目标列到源字段映射
	 */
	public Map<MetaColumn, MetaDMSourceField> getTgtColumnToDMSourceField() throws Throwable {
		initColumns();
		return tgtColumnToDMSourceField;
	}

	/**
	 * 返回查询不重复的期间分组及期间值的sql
	 */
	public String getDistinctPeriodGroupAndPeriodValueSql() throws Throwable {
		// The maps must be filled before the lookups below, which read them directly.
		initColumns();

		StringBuilder sb = new StringBuilder(128);

		sb.append("select distinct ");
		MetaColumn metaPeriodColumn = migrationStruct.getMetaPeriodColumn();
		String tgtDataObjectKey = metaDataMigration.getTgtDataObjectKey();
		IMetaFactory metaFactory = MetaFactory.getGlobalInstance();
		MetaDataObject tgtDataObject = metaFactory.getDataObject(tgtDataObjectKey);
		tgtDataObject.getMainTable();

		// Each period group expression is followed by a comma because the period column is always
		// appended last.
		for (MetaColumn metaColumn : migrationStruct.getMetaPeriodGroupColumns()) {
			String str = tgtColumnToSrcSqlPart.get(metaColumn);
			sb.append(str).append(" as ").append(metaColumn.getBindingDBColumnName()).append(",");
		}
		String str = tgtColumnToSrcSqlPart.get(metaPeriodColumn);
		sb.append(str).append(" as ").append(metaPeriodColumn.getBindingDBColumnName());
		sb.append(" from ").append(getFromPartInSql());
		return sb.toString();
	}

	/**
	 * Converts the value through TypeConvertor for the four listed type codes; for any other code
	 * null becomes "" and any other value is cast to String.
	 */
	static public String ConvertValue(Object value, int dataType, Integer scale) {
		String value1 = null;
		if (dataType == 1010) {
			value1 = String.valueOf(TypeConvertor.toLong(value));
		} else if (dataType == 1002) {
			value1 = String.valueOf(TypeConvertor.toString(value));
		} else if (dataType == 1001) {
			value1 = String.valueOf(TypeConvertor.toInteger(value));
		} else if (dataType == 1005) {
			value1 = String.valueOf(TypeConvertor.toBigDecimal(value, scale));
		} else {
			if (value == null) {
				value1 = "";
			} else {
				value1 = (String) value;
			}
		}
		return value1;
	}

	/**
	 * 返回按期间汇总源数据的sql
	 */
	public String getSumFactDataAsNewSql() throws Throwable {
		// Built once; every later call returns the same text, so changes to the migration metadata
		// after the first call are not picked up.
		if (this.sumFactDataAsNewSql == null) {
			initColumns();

			StringBuilder sb = new StringBuilder(1024);

			// OID, VerID and GroupID are selected as constant zeros ahead of the totalled columns.
			sb.append("select 0 as OID, 0 as VerID, 0 as GroupID");

			MetaColumn metaPeriodColumn = migrationStruct.getMetaPeriodColumn();
			String tgtDataObjectKey = metaDataMigration.getTgtDataObjectKey();
			IMetaFactory metaFactory = MetaFactory.getGlobalInstance();
			MetaDataObject tgtDataObject = metaFactory.getDataObject(tgtDataObjectKey);
			tgtDataObject.getMainTable();

			// period
			if (metaPeriodColumn != null) {
				for (MetaColumn metaColumn : migrationStruct.getMetaPeriodGroupColumns()) {
					String str = tgtColumnToSrcSqlPart.get(metaColumn);
					sb.append(",").append(str).append(" as ").append(metaColumn.getBindingDBColumnName());
				}
				String str = tgtColumnToSrcSqlPart.get(metaPeriodColumn);
				sb.append(",").append(str).append(" as ").append(metaPeriodColumn.getBindingDBColumnName());
			}

			// 数据列
			for (MetaColumn metaColumn : migrationStruct.getMetaDataColumns()) {
				String str = tgtColumnToSrcSqlPart.get(metaColumn);
				sb.append(",").append(str).append(" as ").append(metaColumn.getBindingDBColumnName());
			}

			// 拆分数据列: 数据值、期初为0、期末值
			for (MetaColumn metaColumn : migrationStruct.getMetaSplitDataColumns()) {
				String str = tgtColumnToSrcSqlPart.get(metaColumn);
				sb.append(",").append(str).append(" as ").append(metaColumn.getBindingDBColumnName());

				sb.append(",0").append(" as ").append(MigrationStruct.getBeginColumnName(metaColumn));

				String str1 = tgtColumnToSrcSqlPart.get(metaColumn);
				sb.append(",").append(str1).append(" as ").append(MigrationStruct.getEndColumnName(metaColumn));
			}

			// 非增加列(用于自然键)
			for (MetaColumn metaColumn : migrationStruct.getMetaGroupColumns()) {
				int columnIndex = migrationStruct.getIncrDataTableMetaData()
						.findColumnIndexByKey(metaColumn.getKey());
				if (columnIndex >= 0) {
					String str = tgtColumnToSrcSqlPart.get(metaColumn);
					sb.append(",").append(str).append(" as ").append(metaColumn.getBindingDBColumnName());
				}
			}

			// 增加列(用于自然键)
			for (MetaColumn metaColumn : migrationStruct.getMetaGroupColumns()) {
				int columnIndex = migrationStruct.getIncrDataTableMetaData()
						.findColumnIndexByKey(metaColumn.getKey());
				if (columnIndex < 0) {
					String str = tgtColumnToSrcSqlPart.get(metaColumn);
					sb.append(",").append(str).append(" as ").append(metaColumn.getBindingDBColumnName());
				}
			}

			sb.append(" from ").append(getFromPartInSql());

			// 加where
			String statusWhereClause = this.getStatusWhereClause();
			String conditionWhereClause = this.getConditionWhereClause();
			boolean hasStatusWhereClause = statusWhereClause != null && statusWhereClause.length() > 0;
			boolean hasConditionWhereClause = conditionWhereClause != null && conditionWhereClause.length() > 0;
			// Each filter that is present is joined with "where" when it comes first and with
			// "and" otherwise; the period placeholders follow the same rule.
			if (hasStatusWhereClause) {
				sb.append(" where ").append(statusWhereClause);
			}

			if (hasConditionWhereClause) {
				sb.append(hasStatusWhereClause ? " and " : " where ").append(conditionWhereClause);
			}

			if (metaPeriodColumn != null) {
				sb.append((hasStatusWhereClause || hasConditionWhereClause) ? " and " : " where ");
				// Adds one "=?" placeholder per period group column and then one for the period
				// column, so the caller binds values in that order; these match the columns of the
				// distinct query.
				for (MetaColumn metaColumn : migrationStruct.getMetaPeriodGroupColumns()) {
					String str = tgtColumnToSrcSqlPart.get(metaColumn);
					sb.append(str).append("=? and ");
				}
				String str = tgtColumnToSrcSqlPart.get(metaPeriodColumn);
				sb.append(str).append("=?");
			}

			// 分组字段
			sb.append(" group by ");
			boolean first = true;

			if (metaPeriodColumn != null) {
				for (MetaColumn metaColumn : migrationStruct.getMetaPeriodGroupColumns()) {
					// Period group columns whose source field type is 2 are left out of the
					// grouping, but the period column itself is always grouped.
					MetaDMSourceField dmSourceField = this.tgtColumnToDMSourceField.get(metaColumn);
					if (dmSourceField.getType().intValue() != 2) {
						String str = tgtColumnToSrcSqlPart.get(metaColumn);
						sb.append(str).append(",");
					}
				}
				String str = tgtColumnToSrcSqlPart.get(metaPeriodColumn);
				sb.append(str);
				first = false;
			}
			for (MetaColumn metaColumn : migrationStruct.getMetaGroupColumns()) {
				// Group columns are grouped only when their source field type is neither 1 nor 2;
				// first makes sure a comma comes before every entry except the first.
				if (tgtColumnToDMSourceField.get(metaColumn).getType().intValue() != 2
						&& this.tgtColumnToDMSourceField.get(metaColumn).getType().intValue() != 1) {
					if (first == false) {
						sb.append(",");
					} else {
						first = false;
					}
					String str = tgtColumnToSrcSqlPart.get(metaColumn);
					sb.append(str);
				}
			}
			this.sumFactDataAsNewSql = sb.toString();
		}
		return this.sumFactDataAsNewSql;
	}
}
