/*
 * Collects the schema tables and migration data objects that belong to archiving one data object,
 * named by the key given at construction. getAllTable gathers tables through the context's
 * metadata factory from several sources: the object's own tables, those of the key-migration
 * targets from getAllKeysMigrationDataObject, workflow tables, and dictionary tables used by forms
 * bound to the object. It also adds extra tables listed in the archive configuration, which it
 * queries through the context's database manager. getKeysMigrationMainTableNameList walks the same
 * migrations but returns main table names. The main object, the migration targets and the
 * dictionary objects must exist, otherwise a MetaException is thrown.
 */
package com.vellelia.yes.mid.schema;

import com.vellelia.yes.i18n.StringTable;
import com.vellelia.yes.mid.parameterizedsql.SqlString;
import com.vellelia.yigo.common.util.SimpleStringFormat;
import com.vellelia.yigo.meta.base.MetaException;
import com.vellelia.yigo.meta.bpm.total.BPMDataObjectCreater;
import com.vellelia.yigo.meta.datamigration.MetaDataMigration;
import com.vellelia.yigo.meta.datamigration.MetaDataMigrationList;
import com.vellelia.yigo.meta.datamigration.MetaDataMigrationProfile;
import com.vellelia.yigo.meta.dataobject.MetaDataObject;
import com.vellelia.yigo.meta.dataobject.MetaDataSource;
import com.vellelia.yigo.meta.factory.IMetaFactory;
import com.vellelia.yigo.meta.factory.MetaFactory;
import com.vellelia.yigo.meta.form.MetaForm;
import com.vellelia.yigo.meta.form.MetaFormList;
import com.vellelia.yigo.meta.form.MetaFormProfile;
import com.vellelia.yigo.meta.form.component.MetaComponent;
import com.vellelia.yigo.meta.form.component.control.MetaDict;
import com.vellelia.yigo.meta.form.component.control.properties.MetaDictProperties;
import com.vellelia.yigo.meta.form.component.grid.MetaGridCell;
import com.vellelia.yigo.meta.schema.MetaSchemaTable;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.struct.datatable.DataTable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;

public class ArchiveSchemaProvider implements ISchemaProvider {

	// 归档的数据对象Key
	private final String dataObjectKey;
	/**
	 * Supplies the metadata factory to the three lookup methods and, in getAllTable, the database
	 * manager.
	 */
	private DefaultContext context = null;

	private final List<String> additionTableKeys;

	/**
	 * Only stores the given references; nothing is loaded until a lookup method runs.
	 */
	public ArchiveSchemaProvider(DefaultContext context, String dataObjectKey, List<String> additionTableKeys) {
		this.context = context;
		this.dataObjectKey = dataObjectKey;
		this.additionTableKeys = additionTableKeys;
	}

	@Override
	public List<MetaSchemaTable> getAllTable() throws Throwable {
		// Tables are appended in order and duplicates are not removed, so a table reached from
		// several sources appears once per source.
		LinkedList<MetaSchemaTable> tableList = new LinkedList<>();
		IMetaFactory metaFactory = this.context.getVE().getMetaFactory();

		// 根据数据对象key获取数据对象
		MetaDataObject dataObject = metaFactory.getDataObject(this.dataObjectKey);
		if (dataObject == null) {
			throw new MetaException(25, SimpleStringFormat.format(
					StringTable.getString(null, "", "NoDataObjectDefined"), new Object[0]));
		}
		// 添加数据对象的所有表
		tableList.addAll(dataObject.getSchemeTableList());

		// 添加直接迁移的数据
		List<MetaDataObject> keysMigrationDataObjects = getAllKeysMigrationDataObject();
		// For the VoucherBalance target, the tables of FI_AnalysisRepository are added as well.
		if (!(CollectionUtils.isEmpty(keysMigrationDataObjects))) {
			for (MetaDataObject migrationDataObject : keysMigrationDataObjects) {
				tableList.addAll(migrationDataObject.getSchemeTableList());
				if (migrationDataObject.getKey().equals("VoucherBalance")) {
					tableList.addAll(metaFactory.getDataObject("FI_AnalysisRepository").getSchemeTableList());
				}
			}
		}

		// 如果主表有InstanceID，则获取BPMDataObject
		MetaDataObject bpmDataObject = BPMDataObjectCreater.getBPMDataObject(metaFactory);
		// BPM tables are added only when the main table has an InstanceID column, while workitem
		// tables are added for every object.
		if (dataObject.getMainTable().containsKey("InstanceID")) {
			tableList.addAll(bpmDataObject.getSchemeTableList());
		}
		MetaDataObject workitemDataObject = BPMDataObjectCreater.getWorkitemDataObject();
		tableList.addAll(workitemDataObject.getSchemeTableList());

		// 根据数据对象key获取所有表单，并通过数据源筛选出符合数据对象key的form
		List<MetaForm> metaFormList = new ArrayList<MetaForm>();
		MetaFormList metaFormlist = metaFactory.getMetaFormList();
		// Every form in the factory is loaded to check its data source; the data object key is
		// compared ignoring case, unlike the exact source-key match in the migration methods.
		for (int index = 0; index < metaFormlist.size(); index++) {
			String metaFormKey = metaFormlist.get(index).getKey();
			MetaForm metaForm = metaFactory.getMetaForm(metaFormKey);
			MetaDataSource metaDataSource = metaForm.getDataSource();
			if ((metaDataSource != null)
					&& (metaDataSource.getDataObject().getKey().equalsIgnoreCase(this.dataObjectKey))) {
				metaFormList.add(metaForm);
			}
		}

		// 获取表单中的字典元素
		for (MetaForm metaForm : metaFormList) {
			List<MetaComponent> allComponents = metaForm.getAllComponents();
			for (MetaComponent component : allComponents) {
				// The item key of each dictionary component names a data object whose tables are
				// archived too.
				if ((component instanceof MetaDict)) {
					MetaDict metaDict = (MetaDict) component;
					String itemKey = metaDict.getItemKey();
					MetaDataObject dict = metaFactory.getDataObject(itemKey);
					if (dict == null) {
						throw new MetaException(25, SimpleStringFormat.format(
								StringTable.getString(null, "", "NoDataObjectDefined"), new Object[0]));
					}
					tableList.addAll(dict.getSchemeTableList());
				}
			}

			List<MetaGridCell> allGridCells = metaForm.getAllGridCells();
			for (MetaGridCell gridCell : allGridCells) {
				// Grid cells of type 206 are read through MetaDictProperties for their item key;
				// the cast requires every such cell to carry that properties class.
				if (gridCell.getCellType().intValue() == 206) {
					MetaDictProperties metaDictProperties = (MetaDictProperties) gridCell.getProperties();
					String itemKey = metaDictProperties.getItemKey();
					MetaDataObject dict = metaFactory.getDataObject(itemKey);
					if (dict == null) {
						throw new MetaException(25, SimpleStringFormat.format(
								StringTable.getString(null, "", "NoDataObjectDefined"), new Object[0]));
					}
					tableList.addAll(dict.getSchemeTableList());
				}
			}
		}
		
		//查询 额外归档的表
        SqlString sqlString = new SqlString().append("SELECT SOID FROM EDA_ArchiveObject WHERE CODE =")
                .appendPara(this.dataObjectKey);
        // The archive configuration is looked up with the data object key as CODE; when no row
        // matches, the extra-table step is skipped and the tables gathered so far are returned.
        DataTable table = context.getDBManager().execPrepareQuery(sqlString.getSql(), sqlString.getParameterList());
        if (table.size() > 0) {
            Long archiveObjectID = table.getLong(0);
            // Only detail rows with OrignalType 0 under that SOID are read, and the first column
            // of each row holds the table key.
            SqlString tableListSqL = new SqlString()
                    .append("SELECT TableKey , RelationFieldKey FROM EDA_ArchiveObjectTableDtl WHERE OrignalType = ")
                    .appendPara(0).append(" and SOID = ").append(archiveObjectID);
            DataTable relationTableList = context.getDBManager().execPrepareQuery(tableListSqL.getSql(), tableListSqL.getParameterList());
            for (int i = 0; i < relationTableList.size(); i++) {
                // TableKey 形如 "数据对象Key.表Key"
                String[] split = relationTableList.getString(i, 0).split("\\.");
                String dataObjectKey = split[0];
                String tableKey = split[1];
                // The data object is resolved through the global factory rather than the context's
                // factory, and the named table is taken from its schema table map.
                MetaDataObject metaDataObject = MetaFactory.getGlobalInstance().getDataObject(dataObjectKey);
                Map<String, MetaSchemaTable> schemaTableMap = metaDataObject.getSchemaTableMap(false);
                MetaSchemaTable metaSchemaTable = schemaTableMap.get(tableKey);
                tableList.add(metaSchemaTable);
            }
            return tableList;
        }  
		return tableList;
	}

	@Override
	public List<MetaDataObject> getAllKeysMigrationDataObject() throws Throwable {
		// Only migrations whose source key equals this object's key exactly contribute, and each
		// adds its target's key-migration data object.
		LinkedList<MetaDataObject> tableList = new LinkedList<MetaDataObject>();
		IMetaFactory metaFactory = this.context.getVE().getMetaFactory();
		MetaDataMigrationList metaDataMigrationList = metaFactory.getDataMigrationList();
		Iterator<MetaDataMigrationProfile> it = metaDataMigrationList.iterator();
		while (it.hasNext()) {
			MetaDataMigrationProfile profile = it.next();
			MetaDataMigration metaDataMigration = metaFactory.getDataMigration(profile.getKey());
			String srcDataObjectKey = metaDataMigration.getSrcDataObjectKey();
			String tgtDataObjectKey = metaDataMigration.getTgtDataObjectKey();

			if (srcDataObjectKey.equals(dataObjectKey)) {
				MetaDataObject tgtDataObject = metaFactory.getDataObject(tgtDataObjectKey);
				// A missing target data object stops the whole scan with a MetaException.
				if (tgtDataObject == null) {
					throw new MetaException(25, SimpleStringFormat.format(
							StringTable.getString(null, "", "NoDataObjectDefined"), new Object[0]));
				}
				// Nulls are removed right after each add, so targets without a key-migration
				// object leave no entry in the result.
				tableList.add(tgtDataObject.getKeysMigrationDataObject());
				// 过滤掉null值
				tableList.removeAll(Collections.singleton(null));
			}

		}
		return tableList;
	}

	@Override
	public List<String> getKeysMigrationMainTableNameList() throws Throwable {
		// Same scan as getAllKeysMigrationDataObject, but collecting the key-migration main table
		// name of each target, with nulls dropped the same way.
		LinkedList<String> tableList = new LinkedList<String>();
		IMetaFactory metaFactory = this.context.getVE().getMetaFactory();
		MetaDataMigrationList metaDataMigrationList = metaFactory.getDataMigrationList();
		Iterator<MetaDataMigrationProfile> it = metaDataMigrationList.iterator();
		while (it.hasNext()) {
			MetaDataMigrationProfile profile = it.next();
			MetaDataMigration metaDataMigration = metaFactory.getDataMigration(profile.getKey());
			String srcDataObjectKey = metaDataMigration.getSrcDataObjectKey();
			String tgtDataObjectKey = metaDataMigration.getTgtDataObjectKey();

			if (srcDataObjectKey.equals(dataObjectKey)) {
				MetaDataObject tgtDataObject = metaFactory.getDataObject(tgtDataObjectKey);
				if (tgtDataObject == null) {
					throw new MetaException(25, SimpleStringFormat.format(
							StringTable.getString(null, "", "NoDataObjectDefined"), new Object[0]));
				}
				tableList.add(tgtDataObject.getKeysMigrationMainTableName());
				// 过滤掉null值
				tableList.removeAll(Collections.singleton(null));
			}

		}
		return tableList;
	}

}
