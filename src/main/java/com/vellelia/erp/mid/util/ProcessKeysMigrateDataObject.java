/*
 * Adds a main table's group columns to a data object's three key-migration helper tables
 * (increment, new and new-pre) when the main table belongs to a table group. getMDGroupColumnKeys
 * changes both the metadata tables and their schema tables, then swaps the changed schema tables
 * into the caller's list in place. updateMDGroupColumnKeys repeats only the metadata part for one
 * data object. Both look up the group through the main table key and read the group's column names
 * from its GroupTable.
 */
package com.vellelia.erp.mid.util;

import com.vellelia.yes.mid.mysqls.group.Group;
import com.vellelia.yes.mid.mysqls.group.GroupConfig;
import com.vellelia.yes.mid.mysqls.group.GroupTable;
import com.vellelia.yes.mid.mysqls.group.Groups;
import com.vellelia.yes.mid.mysqls.group.meta.TableGroupProp;
import com.vellelia.yes.mid.mysqls.group.meta.TableGroupProps;
import com.vellelia.yigo.meta.dataobject.MetaColumn;
import com.vellelia.yigo.meta.dataobject.MetaDataObject;
import com.vellelia.yigo.meta.dataobject.MetaTable;
import com.vellelia.yigo.meta.schema.MetaSchemaColumn;
import com.vellelia.yigo.meta.schema.MetaSchemaTable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ProcessKeysMigrateDataObject {
	
	//处理主数据克隆数据源中的组内字段，为其添加辅助表字段
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static void getMDGroupColumnKeys(List<MetaSchemaTable> allTable,List<MetaDataObject> allKeysMigrationDataObject) throws Throwable {
		if(allKeysMigrationDataObject == null) {
			return;
		}
		List<MetaSchemaTable> newList = new ArrayList<>();
		for(Object mDO : allKeysMigrationDataObject) {
			MetaDataObject mdo = (MetaDataObject)mDO;
			String mainTableKey = mdo.getMainTableKey();
			TableGroupProp tableGroupProp = TableGroupProps.getInstance().getTableGroupProp(mainTableKey);
			// Main tables that belong to no table group have no group columns, so their data
			// objects are skipped.
			if(tableGroupProp == null) {
				continue;
			}
			MetaTable mainMetaTable = mdo.getMainTable();
			
			String groupKey = tableGroupProp.getGroup().getKey();
			Groups groups = GroupConfig.instance.getGroups();
			Group group = groups.getGroup(groupKey);
			
			GroupTable gt = group.getGroupTable(mainTableKey);
			String[] gcs = gt.getGroupColumnNames();
			
			//从映射表中获取SchemaTable
			Map metaSchemaTableMap = mdo.getSchemaTableMap(false);
			
			//为三张增量表设置字段
			MetaTable mtIncrTable = mdo.getErpMigrationIncrTable();
			MetaTable mtNewPreTable = mdo.getErpMigrationNewPreTable();
			MetaTable mtNewTable = mdo.getErpMigrationNewTable();
			
			for(int i = 0; i < gcs.length; i++) {
				String columnName = gcs[i];
				if(columnName == null) {
					continue;
				}
				// A column is added only when it is absent from both the increment and the new
				// table; the new-pre table is not checked and is updated together with them.
				if(!mtIncrTable.containsKey(columnName) && !mtNewTable.containsKey(columnName)) {
					// The schema column copies the main column's bound database column name as its
					// key, along with its caption, type, size, key, auto-generation and default
					// settings.
					MetaSchemaColumn newSchemaColumn = new MetaSchemaColumn();
					newSchemaColumn.setKey(mainMetaTable.get(columnName).getBindingDBColumnName());
					newSchemaColumn.setCaption(mainMetaTable.get(columnName).getCaption());
					newSchemaColumn.setDataType(mainMetaTable.get(columnName).getDataType());
					newSchemaColumn.setPrecision(mainMetaTable.get(columnName).getPrecision());
					newSchemaColumn.setScale(mainMetaTable.get(columnName).getScale());
					newSchemaColumn.setLength(mainMetaTable.get(columnName).getLength());
					newSchemaColumn.setPK(mainMetaTable.get(columnName).isPrimaryKey());
					newSchemaColumn.setAutoGen(mainMetaTable.get(columnName).isAutoGen());
					newSchemaColumn.setDefaultValue(mainMetaTable.get(columnName).getDefaultValue());
					
					// Each metadata table gets its own clone, and the second and third schema
					// tables get clones of the schema column, so no two of the three tables share
					// a column object.
					mtIncrTable.add((MetaColumn) mainMetaTable.get(columnName).clone());
					MetaSchemaTable sTableTemp1 = (MetaSchemaTable)metaSchemaTableMap.get(mtIncrTable.getKey());
					sTableTemp1.getColumnCollection().add(newSchemaColumn);
					// One schema table is appended once per added column, so two missing group
					// columns put the increment table into newList twice.
					newList.add(sTableTemp1);
					
					mtNewTable.add((MetaColumn) mainMetaTable.get(columnName).clone());
					MetaSchemaTable sTableTemp2 = (MetaSchemaTable)metaSchemaTableMap.get(mtNewTable.getKey());
					sTableTemp2.getColumnCollection().add((MetaSchemaColumn)newSchemaColumn.clone());
					newList.add(sTableTemp2);
					
					mtNewPreTable.add((MetaColumn) mainMetaTable.get(columnName).clone());
					MetaSchemaTable sTableTemp3 = (MetaSchemaTable)metaSchemaTableMap.get(mtNewPreTable.getKey());
					sTableTemp3.getColumnCollection().add((MetaSchemaColumn)newSchemaColumn.clone());
					newList.add(sTableTemp3);
				}
			}
		}
		
		//用添加了字段的表替换allTable中同名的表
		for(int i = 0; i < allTable.size(); i++) {
			MetaSchemaTable schemaTable = allTable.get(i);
			if(newList.size() == 0) {
				break;
			}
			MetaSchemaTable newSchemaTable=null;
			boolean isDisposed = false;
			int n = 0;
			for(; n<newList.size(); n++){
				 newSchemaTable = newList.get(n);
				 if(schemaTable.getKey().equalsIgnoreCase(newSchemaTable.getKey())){
					 //当前Table为需要添加字段的
					 allTable.set(i,newSchemaTable);
					 isDisposed = true;
					 break;
				 }
			}
			if(isDisposed) {
				// n still holds the index of the match, because the inner loop broke there.
				newList.remove(n);	//从newList中移除
			}
		}
	}
	
	//处理主数据克隆数据源中的组内字段，在更新表结构后，同步键辅助表的字段
	public static void updateMDGroupColumnKeys(MetaDataObject mdo) throws Throwable {
		String mainTableKey = mdo.getMainTableKey();
		
		//判断是否为平行表组
		TableGroupProp tableGroupProp = TableGroupProps.getInstance().getTableGroupProp(mainTableKey);
		if(tableGroupProp == null) {
			return;
		}
		MetaTable mainMetaTable = mdo.getMainTable();
		
		String groupKey = tableGroupProp.getGroup().getKey();
		Groups groups = GroupConfig.instance.getGroups();
		Group group = groups.getGroup(groupKey);
		
		GroupTable gt = group.getGroupTable(mainTableKey);
		String[] gcs = gt.getGroupColumnNames();
		
		MetaTable mtIncrTable = mdo.getErpMigrationIncrTable();
		MetaTable mtNewPreTable = mdo.getErpMigrationNewPreTable();
		MetaTable mtNewTable = mdo.getErpMigrationNewTable();
		
		for(int i = 0; i < gcs.length; i++) {
			String columnName = gcs[i];
			if(columnName == null) {
				continue;
			}
			if(!mtIncrTable.containsKey(columnName) && !mtNewTable.containsKey(columnName)) {
				mtIncrTable.add((MetaColumn) mainMetaTable.get(columnName).clone());
				mtNewTable.add((MetaColumn) mainMetaTable.get(columnName).clone());
				mtNewPreTable.add((MetaColumn) mainMetaTable.get(columnName).clone());
			}
		}
	}

}
