/*
 * Builds the array of default values for a new row once per table name and returns the stored
 * array on later calls.
 */
package com.vellelia.yes.mid.dbcache.structure;

import com.vellelia.yes.common.struct.HashMapIgnoreCase;
import com.vellelia.yes.common.util.DBDataConvertor;
import com.vellelia.yes.erp.dev.MetaTableCache;
import com.vellelia.yigo.common.util.TypeConvertor;
import com.vellelia.yigo.meta.dataobject.MetaColumn;
import com.vellelia.yigo.meta.dataobject.MetaTable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class NewRowDefaultValuesCache {
	private static HashMapIgnoreCase<Object[]> cache = new HashMapIgnoreCase<Object[]>();
	
	public static Object[] getDefaultValues(String tableName) throws Throwable {
		Object[] result = cache.get(tableName);
		if (result==null) {
			MetaTable metaTable = MetaTableCache.getFullMetaTable(tableName);
			List<Object> resultList = new ArrayList<Object>();
			Iterator<MetaColumn> it = metaTable.iterator();
			MetaColumn metaColumn;
			while(it.hasNext()) {
				metaColumn = it.next();
				// Hidden, non-persisted and ignore-save columns are left out, so array positions
				// follow only the remaining columns in metadata order.
				if (metaColumn.isHidden() || !metaColumn.isPersist() || metaColumn.isIgnoreSave()) {
					continue;
				}
				Object defaultValue = null;
				String defaultValueString = metaColumn.getDefaultValue();
				// A non-empty default string is converted to the column's type; otherwise numeric
				// columns get zero in their type and all other columns null.
				if (defaultValueString != null && defaultValueString.length()>0) {
					defaultValue = DBDataConvertor.toConstValue(metaColumn.getDataType(), defaultValueString);
				} else if (metaColumn.isNumeric()) {
					defaultValue = TypeConvertor.toDataType(metaColumn.getDataType(), 0);
				}
				resultList.add(defaultValue);
			}
			result = resultList.toArray(new Object[resultList.size()]);
			// The same stored array is returned from then on, so metadata changes after the first
			// call are not seen.
			cache.put(tableName, result);
			return result;
		} else {
			return result;
		}
	}
}
