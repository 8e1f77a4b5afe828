package com.vellelia.yes.meta.datamigration.calculate;

import com.vellelia.yigo.meta.dataobject.MetaColumn;
import com.vellelia.yigo.meta.dataobject.MetaDataObject;
import com.vellelia.yigo.meta.dataobject.MetaTable;

/**
 * Parameters of a migration (period balance) data object. The period column is the first
 * non-system column of the main table with group type 2 whose key contains "Period".
 */
public class MigrationDatabjectParas {
	private final MetaColumn periodColumn;

	public MigrationDatabjectParas(MetaDataObject metaDataObject) {
		this.periodColumn = findPeriodColumn(metaDataObject.getMainTable());
	}

	// null when the object has no period
	public MetaColumn getPeriodColumn() {
		return periodColumn;
	}

	public static MetaColumn findPeriodColumn(MetaTable mainTable) {
		if (mainTable == null)
			return null;
		for (MetaColumn column : mainTable) {
			Integer groupType = column.getGroupType();
			if (groupType != null && groupType.intValue() == 2 && !column.isSystemControlField()
					&& column.getKey().toLowerCase().contains("period"))
				return column;
		}
		return null;
	}
}
