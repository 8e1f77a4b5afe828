/*
 * Builds, once and lazily, a map from table name to TableGroupProp that records how each table is
 * placed by the sharding group configuration. The private constructor reads GroupConfig.instance
 * and, when it is present, runs init, then sortDetailTableInDetailGroup, then
 * processVariableTypes, in that order. init sets groups and fixed types from each group's defined
 * tables and the data objects that use them. The sort reorders the detail lists of detail-grouped
 * tables into tree order, and the last pass marks still-untyped tables NotGroup where their data
 * object's main table is absent from the map. The public lookups only read this map, falling back
 * to the default group or default DSN for unknown tables.
 */
package com.vellelia.yes.mid.mysqls.group.meta;

import com.vellelia.erp.performance.Performance;
import com.vellelia.yes.common.struct.HashMapIgnoreCase;
import com.vellelia.yes.mid.base.CoreSetting;
import com.vellelia.yes.mid.connection.MdbDSNItems;
import com.vellelia.yes.mid.mysqls.group.DataObjectRelationTable;
import com.vellelia.yes.mid.mysqls.group.Group;
import com.vellelia.yes.mid.mysqls.group.GroupConfig;
import com.vellelia.yes.mid.mysqls.group.GroupTable;
import com.vellelia.yes.mid.mysqls.group.HeadDetailTable;
import com.vellelia.yigo.meta.dataobject.MetaDataObject;
import com.vellelia.yigo.meta.dataobject.MetaTable;
import com.vellelia.yigo.meta.dataobject.MetaTableCollection;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;

/**
 * 表组分库分表属性，单例类。
 */
public class TableGroupProps {

	/**
	 * 构造函数
	 */
	private TableGroupProps() {
		try {
			GroupConfig groupConfig = GroupConfig.instance;
			// Without a group config the map stays empty, so every lookup takes its not-found
			// branch.
			if (groupConfig != null) {
				// 初始化分组属性。
				this.init(groupConfig);
				// 对明细表进行排序。
				this.sortDetailTableInDetailGroup();
				// 处理可能为常规类型的表。
				this.processVariableTypes();
			}
		} catch (Throwable e) {
			// Because this runs inside the holder's static initializer, the first getInstance call
			// fails with ExceptionInInitializerError wrapping this exception, and later calls fail
			// with NoClassDefFoundError.
			throw new RuntimeException("初始化表分库分表属性出错。", e);
		}
	}

	/**
	 * 单例类的单例持有。
	 */
	private static class TableGroupPropsHolder {
		/*
		 * Singleton 单例
		 */
		private static final TableGroupProps instance = new TableGroupProps();
	}

	/**
	 * 获取表分库分表属性的单例。
	 * 
	 * @return 表分库分表属性的单例。
	 */
	public static TableGroupProps getInstance() {
		// The JVM initializes the holder class on first access and guarantees that initialization
		// happens once under its class-init lock, so construction is lazy and thread-safe without
		// explicit locking.
		return TableGroupPropsHolder.instance;
	}

	/*
	 * 每个表的属性
	 */
	private HashMapIgnoreCase<TableGroupProp> elements = new HashMapIgnoreCase<TableGroupProp>();

	/**
	 * 获取表的属性。
	 * @return 表的属性。
	 */
	public HashMapIgnoreCase<TableGroupProp> getElements() {
		// Returns the live field rather than a copy, so any change a caller makes alters the state
		// every other lookup reads.
		return this.elements;
	}

	/**
	 * 确定的读取一个表的属性。
	 * @param tableName 
	 * 		 表名。
	 * @return
	 * 		 表名的属性
	 */
	private TableGroupProp getTableGroupPropEnsure(String tableName) {
		// Get-or-create: repeated calls with the same name return the same TableGroupProp, so init
		// can set types on a table from several data objects and groups.
		TableGroupProp tableGroupProp = this.elements.get(tableName);
		if (tableGroupProp == null) {
			tableGroupProp = new TableGroupProp(tableName);
			this.elements.put(tableName, tableGroupProp);
		}
		return tableGroupProp;
	}

	/**
	 * 获取一个数据表所属的分组信息，与表是主表、子表或明细表无关。
	 * @param tableName 
	 * 		 表名。
	 * @return 一个数据表所属的分组信息。
	 */
	public TableGroupProp getTableGroupProp(String tableName) {
		// Returns null for tables that init never registered.
		return this.elements.get(tableName);
	}

	/**
	 * 获取一个数据表的所属分组信息，用于直接指定分组的表。
	 * 
	 * @param tableName 
	 * 			表名。
	 * @return 一个数据表的所属分组。
	 */
	public Group getGroupForMigration(String tableName) {
		// Unlike getFixedGroup, this never derives a group through a head or detail relationship;
		// only a directly assigned group counts.
		Group result = null;
		TableGroupProp tableGroupProp = elements.get(tableName);
		if (tableGroupProp != null) {
			result = tableGroupProp.getGroup();
			if (result == null) {
				// A known table must have a group assigned directly; an unknown table uses the
				// default group, and none without a group config.
				throw new RuntimeException("分库设置错误，迁移表" + tableName + "没有直接指定分库规则。");
			}
		} else if (GroupConfig.instance != null) {
			result = GroupConfig.instance.getGroups().getDefaultGroup();
		}
		return result;
	}

	/**
	 * 根据表名获得其固定的分组。<br>
	 * 表未直接指定分组时，从分组明细表或外加子表的主表取得分组。
	 * 
	 * @param tableName       表名
	 * @return                表名对应的分组
	 */
	public Group getFixedGroup(String tableName) {
		// A registered table without a direct group has its group derived.
		// HeadTableInGroupByDetailTable takes the group of its recorded group detail table, and
		// DetailTableExtra takes the group of its configured head table; any other type yields
		// null. Example: group G defines detail D of head H, so init gives H the type
		// HeadTableInGroupByDetailTable pointing at D, and getFixedGroup("H") returns G.
		Group result = null;
		TableGroupProp tableGroupProp = elements.get(tableName);
		if (tableGroupProp != null) {
			result = tableGroupProp.getGroup();
			if (result == null) {
				TableGroupType type = tableGroupProp.getFixedType();
				if (type == TableGroupType.HeadTableInGroupByDetailTable) {
					result = tableGroupProp.getGroupDetailTable().getGroup();
				} else if (type == TableGroupType.DetailTableExtra) {
					String headTableName = tableGroupProp.getHeadTableForDetailTableExtra().headTableName;
					// The type DetailTableExtra is only set while iterating a group table that is
					// the extra's head, and that head table has already received its group.
					result = elements.get(headTableName).getGroup();
				}
			}
		} else if (GroupConfig.instance != null) {
			result = GroupConfig.instance.getGroups().getDefaultGroup();
		}
		return result;
	}

	/**
	 * 初始化数据库分组及分组表信息。
	 * 
	 * @param groupConfig 
	 * 			分库配置对象。
	 * @throws Throwable 
	 * 		   抛出的异常。
	 */
	private void init(GroupConfig groupConfig) throws Throwable {
		// Collects the incremental and full migration tables found in this group; they are added
		// to the group only after the loop over its defined tables finishes.
		Map<String, GroupTable> newGroupTables;
		
		// 遍历所有分库
		for (Group group : groupConfig.getGroups()) {
			newGroupTables = null;
			// 遍历所有表
			for (Map.Entry<String, GroupTable> entry : group.getDefTableNams().entrySet()) {
				String tableName = entry.getKey();
				GroupTable groupTable = entry.getValue();
				TableGroupProp tableGroupProp = this.getTableGroupPropEnsure(tableName);
				// Every table a group defines gets that group directly, whatever type it receives
				// below.
				tableGroupProp.setGroup(group);
				// 数据对象信息
				List<MetaDataObject> dataObjects = DataObjects.getInstance().getDataObjectsByTableName(tableName);
				if (dataObjects != null) {
					for (MetaDataObject dataObject : dataObjects) {
						// 判断是否是有效的数据对象
						if (isDataObjectValidForInitGroup(dataObject)) {
							// Valid objects hold at least two persistent tables, so the collection
							// size exceeds one and a blank main key always falls back to the first
							// table's key here.
							String headTableKey = dataObject.getMainTableKey();
							if (headTableKey == null || headTableKey.length() == 0) {
								if (dataObject.getTableCollection().size() > 1) {
									headTableKey = dataObject.getTableCollection().get(0).getKey();
								}
							}
							// 判断这个表是主表还是明细表
							if (headTableKey.equalsIgnoreCase(tableName)) {
								tableGroupProp.setFixedType(TableGroupType.HeadTableInGroupByHeadTable);
							} else {
								tableGroupProp.setFixedType(TableGroupType.DetailTableInGroupByDetailTable);
								tableGroupProp.setHeadTableName(headTableKey);
								TableGroupProp tableGroupPropMain = this.getTableGroupPropEnsure(headTableKey);
								tableGroupPropMain.setFixedType(TableGroupType.HeadTableInGroupByDetailTable);
								tableGroupPropMain.setGroupDetailTable(tableGroupProp);
							}
							// 对于所有其它表，将它们归类于主表或者明细表，同时需要记下它们属于哪个主表。
							// 对数据对象表信息按层级进行排序
							MetaTable groupMetaTable = DataObjects.getMetaTableByTableNameIgnoreCase(dataObject, tableName);
							// Tables are walked main first and then by ascending level, so each
							// parent has its type set before its children look it up below.
							List<String> sortTableKeys = this.getSortTableKeys(dataObject);
							for (int index = 0; index < sortTableKeys.size(); index++) {
								MetaTable metaTableOther = dataObject.getTableCollection().get(sortTableKeys.get(index));
								// 只有实体表才进行分库，跳过虚体表或者跳过逻辑映射关系。
								if (!metaTableOther.isPersist()) {
									continue;
								}
								String tableNameOther = metaTableOther.getKey();
								if (!tableNameOther.equalsIgnoreCase(tableName)) {
									TableGroupProp tableGroupPropOther = this.getTableGroupPropEnsure(tableNameOther);
									if (tableNameOther.equalsIgnoreCase(headTableKey)) {
										// 判断分组表的父表。
										String groupTableParent = groupMetaTable.getParentKey();
										// The grouped detail's parent must be empty or the head
										// itself; a grouped detail of a detail is rejected.
										if (groupTableParent != null && groupTableParent.length() > 0 && !groupTableParent.equals(tableNameOther)) {
											throw new RuntimeException("分库设置错误，只支持一级明细表分库，不支持明细表的明细表" + tableName + "分组。");
										}
										// 分库表为父表的子表，需要单独处理。
										tableGroupPropOther.setFixedType(TableGroupType.HeadTableInGroupByDetailTable);
										tableGroupPropOther.setGroupDetailTable(tableGroupProp);
									} else {
										// A blank parent key or a non-persistent parent is
										// replaced by the head table, so links never point at a
										// virtual table.
										String tableNameParent = metaTableOther.getParentKey();
										if (tableNameParent == null || tableNameParent.length() == 0) {
											tableNameParent = headTableKey;
										}
										if (!dataObject.getTable(tableNameParent).isPersist()) {
											tableNameParent = headTableKey;
										}
										TableGroupProp tableGroupPropParent = this.getTableGroupPropEnsure(tableNameParent);
										tableGroupPropOther.addParentTable(tableGroupPropParent);
										// The child's type follows the parent's type relative to
										// this head. A head-grouped parent makes it a head-grouped
										// detail linked from the group table by SOID. A grouped
										// detail or its descendant makes it a son detail linked
										// from its own parent by POID. A head grouped by a detail,
										// or another such detail, makes it an other detail linked
										// from the head by SOID.
										TableGroupType parentType = tableGroupPropParent.getType(headTableKey);
										if (parentType == TableGroupType.HeadTableInGroupByHeadTable || parentType == TableGroupType.DetailTableInGroupByHeadTable) {
											tableGroupPropOther.setType(headTableKey, TableGroupType.DetailTableInGroupByHeadTable);
											// 分组主表加入其子表
											tableGroupProp.addDetailTable(new HeadDetailTable(tableName, tableNameOther, "SOID"));
										} else if (parentType == TableGroupType.DetailTableInGroupByDetailTable || parentType == TableGroupType.SonDetailTableInGroupByDetailTable) {
											tableGroupPropOther.setType(headTableKey, TableGroupType.SonDetailTableInGroupByDetailTable);
											tableGroupProp.addDetailTable(new HeadDetailTable(metaTableOther.getParentKey(), tableNameOther, "POID"));
										} else if (parentType == TableGroupType.HeadTableInGroupByDetailTable || parentType == TableGroupType.OtherDetailTableInGroupByDetailTable) {
											// other_detail_table_in_group_by_detail_table
											tableGroupPropOther.setType(headTableKey, TableGroupType.OtherDetailTableInGroupByDetailTable);
											// 分组表加入其主表（ID主表）
											getTableGroupPropEnsure(headTableKey).addDetailTable(new HeadDetailTable(headTableKey, tableNameOther, "SOID"));
										} else {
											// Reached when the parent has none of the recognized
											// types relative to this head.
											throw new RuntimeException("分库设置错误，数据对象" + dataObject.getKey() + "表" + tableNameOther + "无法确定分库类型。");
										}
									}
								}
							}
						}
						// 判断数据迁移的关联表
						if (dataObject.getSecondaryType().intValue() == 6 && dataObject.getMigrationUpdateStrategy().intValue() == 5) {
							// The group table and the object's incremental and full tables all
							// become SimpleTable in the same group, each copying the group table's
							// group column names.
							tableGroupProp.setFixedType(TableGroupType.SimpleTable);
							
							// 增量表
							String incrTableName = dataObject.getErpMigrationIncrTable().getKey();
							TableGroupProp migrationTableProp = this.getTableGroupPropEnsure(incrTableName);
							migrationTableProp.setGroup(group);
							migrationTableProp.setFixedType(TableGroupType.SimpleTable);
							if (newGroupTables == null) {
								newGroupTables = new HashMap<String, GroupTable>();
							}
							newGroupTables.put(incrTableName, new GroupTable(groupTable.getGroupColumnNames()));
							// 全量表
							String newTableName = dataObject.getErpMigrationNewTable().getKey();
							migrationTableProp = this.getTableGroupPropEnsure(newTableName);
							migrationTableProp.setGroup(group);
							migrationTableProp.setFixedType(TableGroupType.SimpleTable);
							// newGroupTables was created just above for the incremental table, so
							// it is not null here.
							newGroupTables.put(newTableName, new GroupTable(groupTable.getGroupColumnNames()));
						}
					}
					// 分组分库
					if (tableGroupProp.getFixedType() == null && dataObjects != null) {
						// 遍历所有数据对象，查看这个表是否是主表或者明细表
						for (MetaDataObject dataObject : dataObjects) {
							// 获取数据对象中对应的表
							MetaTable groupMetaTable = DataObjects.getMetaTableByTableNameIgnoreCase(dataObject, tableName);
							// 主表分组
							if (tableName.equalsIgnoreCase(dataObject.getMainTableKey())) {
								// Reached only when nothing above set a type. The continue skips
								// the column test for this object only, so a later object in the
								// list can still change the type to SimpleTable.
								tableGroupProp.setFixedType(TableGroupType.HeadTableInGroupByHeadTable);
								continue;
							}
							// 只是简单分组，则判断有没有 SOID、OID 字段，如果有，则为简单表
							if (groupMetaTable.containsKey("OID") && groupMetaTable.containsKey("SOID")) {
								tableGroupProp.setFixedType(TableGroupType.SimpleTable);
							}
						}
					}
				}
				// 处理分组上配置在字表上的子表的情况
				for (HeadDetailTable detailTableExtra : group.getDetailTableExtras()) { // 遍历外加的子表
					// Configured extra details are attached when their head is the current group
					// table: the detail gets type DetailTableExtra and a reference to the pair,
					// and the pair joins the head's detail list.
					if (detailTableExtra.headTableName.equalsIgnoreCase(tableName)) { // 当前的表为主表
						TableGroupProp tableGroupPropOther = this.getTableGroupPropEnsure(detailTableExtra.detailTableName);
						tableGroupPropOther.setFixedType(TableGroupType.DetailTableExtra);
						tableGroupPropOther.setHeadTableForDetailTableExtra(detailTableExtra);
						tableGroupProp.addDetailTable(detailTableExtra);
					}
				}
				// In debug runs, every group-defined table must end this loop with a fixed type.
				if (Performance.RUN_IN_DEBUG && tableGroupProp.getFixedType() == null) {
					throw new RuntimeException("调用错误，计算表" + tableName + "的分组类型错误。");
				}
			}
			// The migration tables join the group only now, after its defined-table loop has
			// ended.
			if (newGroupTables != null) {
				for (Map.Entry<String, GroupTable> entry : newGroupTables.entrySet()) {
					group.addTable(entry.getKey(), entry.getValue());
				}
			}
		}
		// 遍历数据对象关系表
		for (DataObjectRelationTable relationTable : groupConfig.getDataObjectRelationTables()) {
			// Relation tables are typed after all groups are processed, and they get a prop even
			// if no group defines them.
			String tableName = relationTable.name;
			TableGroupProp tableGroupProp = this.getTableGroupPropEnsure(tableName);
			tableGroupProp.setFixedType(TableGroupType.DataObjectRelationTable);
		}
	}

	/**
	 * 获取当前数据对象表信息按层级排序后的列表
	 * 
	 * @param dataObject 数据对象
	 * @return 当前数据对象表信息按层级排序后的列表
	 * @throws Throwable
	 */
	private List<String> getSortTableKeys(MetaDataObject dataObject) throws Throwable {
		// Only persistent tables are kept and sorted: the main table first (by identity), then
		// ascending levelID, with ties ordered by case-sensitive key. Example: main H, B at level
		// 1, A at level 1, C at level 2 sorts to H, A, B, C.
		List<MetaTable> result = new ArrayList<MetaTable>();
		MetaTableCollection tableCollection = dataObject.getTableCollection();
		// 将实体表信息存入临时列表
		for (MetaTable table : tableCollection) {
			if (table.isPersist()) {
				result.add(table);
			}
		}
		// 排序
		result.sort(new Comparator<MetaTable>() {
			@Override
			public int compare(MetaTable o1, MetaTable o2) {
				// 主表在最前
				if (dataObject.getMainTable() == o1) {
					return -1;
				}
				if (dataObject.getMainTable() == o2) {
					return 1;
				}
				// 根据层级比较
				int tmp = Integer.compare(o1.getLevelID(), o2.getLevelID());
				if (tmp == 0) {
					// 同一个层级的，使用表名字母顺序
					tmp = o1.getKey().compareTo(o2.getKey());
				}
				return tmp;
			}
		});
		// 构建返回语句
		List<String> tableKeyList = new ArrayList<String>(result.size());
		for (MetaTable metaTable : result) {
			tableKeyList.add(metaTable.getKey());
		}
		return tableKeyList;
	}

	/**
	 * 初始化对应数据对象时，判断此数据对象是否有效。<br>
	 * 1.数据对象包含两张及以上的物理表，则认为有效。
	 * 
	 * @param dataObject
	 *            数据对象
	 * @return
	 *         <b>true</b> - 数据对象有效。
	 *         <br>
	 *         <b>false</b> - 数据对象无效。
	 */
	public static boolean isDataObjectValidForInitGroup(MetaDataObject dataObject) {
		// A null collection yields false; otherwise the object is valid only with two or more
		// persistent tables, so one persistent table plus any virtual tables yields false.
		MetaTableCollection metaTables = dataObject.getTableCollection();
		if (metaTables == null) {
			return false;
		}
		int presistTableCount = 0;
		for (MetaTable metaTable : metaTables) {
			if (metaTable.isPersist()) {
				presistTableCount++;
			}
		}
		if (presistTableCount > 1) {
			return true;
		}
		return false;
	}

	/**
	 * 内部使用的对明细表排序的树结点方法。
	 */
	class Node {
		/**
		 * Groups every detail entry whose head table is headHeadName, forming one node of the
		 * head-to-detail tree.
		 */
		String headHeadName;
		List<HeadDetailTable> details = new ArrayList<HeadDetailTable>();
	}
	
	/**
	 * 对内部的明细表在明细表分库时进行排序。
	 */
	private void sortDetailTableInDetailGroup() {
		// Only tables of type DetailTableInGroupByDetailTable are reordered. Their entries are
		// grouped by head name and walked depth-first from the table's own node. Example: for D,
		// the entries (E,G), (D,E), (D,F) become (D,E), (E,G), (D,F).
		for (TableGroupProp tableGroupProp : this.elements.values()) {
			if (tableGroupProp.getFixedType() != TableGroupType.DetailTableInGroupByDetailTable) {
				continue;
			}
			List<HeadDetailTable> detailTables = tableGroupProp.getDetailTables();
			int size = detailTables == null ? 0 : detailTables.size();
			if (size > 1) {
				Map<String, Node> tree = new HashMap<String, Node>();
				for (HeadDetailTable detailTable : detailTables) {
					String headTableName = detailTable.headTableName;
					Node node = tree.get(headTableName);
					if (node == null) {
						node = new Node();
						node.headHeadName = headTableName;
						tree.put(headTableName, node);
					}
					node.details.add(detailTable);
				}
				Node root = tree.get(tableGroupProp.getTableName());
				List<HeadDetailTable> sortedResult = new ArrayList<HeadDetailTable>(size);
				sortDetailTableInDetailGroup_fromNode(tree, root, sortedResult);
				// Entries that cannot be reached from the table's own node are missed by the walk,
				// so the count differs and construction fails.
				if (sortedResult.size() != size) {
					throw new RuntimeException("分库设置错误，表" + tableGroupProp.getTableName() + "的子表的排序错误。");
				}
				// The order is written back with set on the list returned by getDetailTables.
				for (int i = 0; i<size; i++) {
					detailTables.set(i, sortedResult.get(i));
				}
			}
		}
	}

	/**
	 * Pre-order walk: each entry is emitted before its own details. The contains check emits each
	 * entry at most once, and recursion happens only after a new entry is added, so the walk ends
	 * even if names loop back.
	 */
	private void sortDetailTableInDetailGroup_fromNode(Map<String, Node> tree, Node node, List<HeadDetailTable> sortedResult) {
		Node detailNode = null;
		for (HeadDetailTable detailTable : node.details) {
			if (!sortedResult.contains(detailTable)) {
				sortedResult.add(detailTable);
				String detailTableName = detailTable.detailTableName;
				detailNode = tree.get(detailTableName);
				// 不一定是所有的子表对象中的子表都有记录
				if (detailNode != null) {
					sortDetailTableInDetailGroup_fromNode(tree, detailNode, sortedResult);
				}
			}
		}
	}

	/**
	 * 处理可能为常规类型的表。
	 * @throws Throwable 
	 * 			抛出的异常
	 */
	private void processVariableTypes() throws Throwable {
		// Handles tables that init registered but left untyped, such as non-group tables of a data
		// object.
		for (TableGroupProp tableGroupProp : this.elements.values()) {
			if (tableGroupProp.getFixedType() != null) {
				continue;
			}
			String tableName = tableGroupProp.getTableName();
			List<MetaDataObject> dataObjects = DataObjects.getInstance().getDataObjectsByTableName(tableName);
			if ( dataObjects != null) {
				for (MetaDataObject dataObject : dataObjects) {
					// 数据对象包含惟一的表，此时与分组无关。
					if (dataObject.getTableCollection().size() <= 1) {
						continue;
					}
					String mainTableKey = dataObject.getMainTableKey();
					// Single-table objects were skipped above. The main key must be non-blank, and
					// the main table must be missing or persistent. If that main table has no prop
					// at all, this table is marked NotGroup relative to it.
					if (mainTableKey != null && mainTableKey.length() != 0 && (dataObject.getMainTable() == null || dataObject.getMainTable().isPersist())) {
						TableGroupProp tmp = this.elements.get(mainTableKey);
						if (tmp == null) { // 这个表不在分库中，则不需分库
							tableGroupProp.setType(mainTableKey, TableGroupType.NotGroup);
						}
					}
				}
			}
		}
	}

	/**
	 * 获取指定表所在的数据库连接池名称。如果指定的表不是分库表，则返回默认的数据库连接池名称，否则返回表分组所在的数据库连接池名称。
	 * 
	 * @param tableName
	 *            表名。
	 * @return 指定表所在的数据库连接池名称。如果所给表不是分库表，则返回默认的数据库连接池名称。
	 * @throws Throwable
	 *             抛出的异常
	 */
	public String getOneDSNName(String tableName) throws Throwable {
		TableGroupProp tableGroupProp = this.elements.get(tableName);
		if (tableGroupProp == null) {
			// Unknown tables use the name of the default DSN from CoreSetting; known tables let
			// their prop choose.
			String defaultDSNName = CoreSetting.getInstance().getDSNCollection().getDefaultDSN().getName();
			return defaultDSNName;
		}
		return tableGroupProp.getOneDSNName(tableName);
	}

	/**
	 * 在 Mdb 提交前，表preSave的对应的主表对应的数据库不是同一个数据库。<br>
	 * 获取指定表对应的不是同一个数据库连接池对应的主表。<br>
	 * 如果指定表无需处理，则返回空。
	 * 
	 * @param tableName
	 *            表名称
	 * @return 指定表对应的不是同一个数据库连接池对应的主表。如果指定表无需处理，则返回空。
	 */
	public String[] getPreSubmitHeadTableNames(String tableName) {
		// Both fallbacks return the shared empty array rather than null, so callers can iterate
		// the result directly.
		if (MdbDSNItems.instance.isEmpty()) { // 没有多个数据库连接池，则无需处理
			return ArrayUtils.EMPTY_STRING_ARRAY;
		}
		TableGroupProp tableGroupProp = this.elements.get(tableName);
		if (tableGroupProp != null) {
			return tableGroupProp.getPreSubmitHeadTableNames();
		}
		return ArrayUtils.EMPTY_STRING_ARRAY;
	}
	
	/**
	 * 获取表的所有属性的字符串。
	 * @return 表的所有属性。
	 */
	@Override
	public String toString() {
		// Writes one line per prop in the map's iteration order; the capacity is only a starting
		// size.
		StringBuilder sb = new StringBuilder(4096);
		for (Map.Entry<String, TableGroupProp> entry : this.elements.entrySet()) {
			TableGroupProp tableGroup = entry.getValue();
			sb.append(tableGroup).append("\n");
		}
		return sb.toString();
	}
}
