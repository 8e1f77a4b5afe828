/*
 * Holds one table's sharding group properties: its group, either one fixed type or variable types
 * per head table, head/detail links and parent tables. Setters enforce that each property gets one
 * consistent value and throw a RuntimeException naming the table on conflict.
 * getPreSubmitHeadTableNames derives from the type settings which head tables must be committed
 * first, and caches the answer.
 */
package com.vellelia.yes.mid.mysqls.group.meta;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;

import com.vellelia.yes.common.struct.HashMapIgnoreCase;
import com.vellelia.yes.mid.connection.MdbDSNItems;
import com.vellelia.yes.mid.mysqls.group.Group;
import com.vellelia.yes.mid.mysqls.group.HeadDetailTable;
import com.vellelia.yes.mid.mysqls.group.OneOrMultiValue;

/**
 * Table的分组属性
 * 1.一个Table只会属于一个Group，后出现的会抛出异常
 * 2.一个Table的类型有固定类型和可变类型两类,后出现的会抛出异常
 */
public class TableGroupProp {

	private final String tableName;

	private Group group;// 分组属性

	/**
	 * Mutually exclusive with variableTypes; setType throws if both would be set.
	 */
	private TableGroupType fixedType; // 固定类型

	/**
	 * Created on the first variable type, with case-insensitive keys.
	 */
	private Map<String, TableGroupType> variableTypes; // 可变类型，所属主单据->可变类型

	private HeadDetailTable headTableForDetailTableExtra; // 单据体扩展明细表才会有

	private TableGroupProp groupDetailTable; // 非单据体扩展明细表才能有

	private String headTableName;

	// 只有单据头才能由明细表
	private List<HeadDetailTable> detailTables;

	public TableGroupProp(String tableName) {
		this.tableName = tableName;
	}

	/**
	 * Collects the tables passed to addParentTable.
	 */
	private OneOrMultiValue<TableGroupProp> parentTables = new OneOrMultiValue<TableGroupProp>();

	public Group getGroup() {
		return group;
	}

	/**
	 * Setting the same group again is allowed; a different group throws.
	 */
	public void setGroup(Group group) {
		if (this.group != null && this.group != group) {
			throw new RuntimeException(new StringBuilder().append("表").append(tableName).append("存在两个分组")
					.append(this.group.getKey()).append(",").append(group.getKey()).append("，请修正。").toString());
		}
		this.group = group;
	}

	public TableGroupType getFixedType() {
		return fixedType;
	}

	/**
	 * The fixed type wins; otherwise the type is looked up by head table name, so some type must
	 * have been set before this is called.
	 */
	public TableGroupType getType(String mainTableKey) {
		return fixedType != null ? fixedType : variableTypes.get(mainTableKey);
	}

	/**
	 * Repeating the same type is allowed. For variable types the check is per head table:
	 * setType("H1", A) then setType("H1", B) throws, but setType("H2", B) succeeds.
	 */
	public void setType(String headTableName, TableGroupType type) {
		if (type.isFixedType()) {
			if (variableTypes != null) {
				throw new RuntimeException(new StringBuilder().append("表").append(tableName).append("存在可变类型")
						.append(variableTypes.values()).append("和固定类型").append(type).append("，请修正。").toString());
			}
			if (fixedType != null && fixedType != type) {
				throw new RuntimeException(new StringBuilder().append("表").append(tableName).append("存在两种类型")
						.append(fixedType).append("和").append(type).append("，请修正。").toString());
			}
			fixedType = type;
		} else {
			if (fixedType != null) {
				throw new RuntimeException(new StringBuilder().append("表").append(tableName).append("存在固定类型")
						.append(fixedType).append("和可变类型").append(type).append("，请修正。").toString());
			}
			if (variableTypes == null) {
				variableTypes = new HashMapIgnoreCase<TableGroupType>();
			}
			TableGroupType tmp = variableTypes.get(headTableName);
			if (tmp != null && tmp != type) {
				throw new RuntimeException(new StringBuilder().append("表").append(tableName).append("针对主表")
						.append(headTableName).append("存在两种可变类型").append(tmp).append("和可变类型").append(type)
						.append("，请修正。").toString());
			}
			variableTypes.put(headTableName, type);
		}
	}

	public Map<String, TableGroupType> getVariableTypes() {
		return variableTypes;
	}

	public TableGroupType getVariableType(String headTableName) {
		return variableTypes.get(headTableName);
	}

	/**
	 * Passes a null head table because fixed types are not keyed by head table.
	 */
	public void setFixedType(TableGroupType type) {
		if (type.isFixedType() == false) {
			throw new RuntimeException(new StringBuilder().append(type).append("不是固定类型，请修正。").toString());
		}
		setType(null, type);
	}

	/**
	 * Requires fixedType DetailTableExtra to be set first, and accepts only one head table.
	 */
	public void setHeadTableForDetailTableExtra(HeadDetailTable headTable) {
		if (this.fixedType != TableGroupType.DetailTableExtra) {
			throw new RuntimeException("ERROR");// 确保设置逻辑不出错
		}
		if (this.headTableForDetailTableExtra != null) {
			throw new RuntimeException(new StringBuilder().append("分库分表，扩展明细表只支持挂在一张主表上，而")
					.append(headTable).append("定义错误。").toString());
		}
		this.headTableForDetailTableExtra = headTable;
	}

	public HeadDetailTable getHeadTableForDetailTableExtra() {
		return headTableForDetailTableExtra;
	}

	public List<HeadDetailTable> getDetailTables() {
		return detailTables;
	}

	/**
	 * Skips a head/detail pair already listed, by equals.
	 */
	public void addDetailTable(HeadDetailTable headDetailTable) {
		if (this.detailTables == null) {
			this.detailTables = new ArrayList<HeadDetailTable>();
		}
		if (this.detailTables.contains(headDetailTable) == false) {
			this.detailTables.add(headDetailTable);
		}
	}

	/**
	 * Requires fixedType HeadTableInGroupByDetailTable to be set first.
	 */
	public void setGroupDetailTable(TableGroupProp tableGroupProp) {
		if (this.fixedType != TableGroupType.HeadTableInGroupByDetailTable) {
			throw new RuntimeException("ERROR");// 确保设置逻辑不出错
		}
		this.groupDetailTable = tableGroupProp;
	}

	public TableGroupProp getGroupDetailTable() {
		return groupDetailTable;
	}

	public void addParentTable(TableGroupProp parentTable) {
		this.parentTables.addValue(parentTable);
	}

	public String getTableName() {
		return tableName;
	}

	/**
	 * Delegates with the tableName argument, not this object's own table name.
	 */
	public String getOneDSNName(String tableName) throws Throwable {
		if (this.group != null) {
			return this.group.getOneDSNName(tableName);
		}
		throw new RuntimeException(
				new StringBuilder().append("分库分表，表").append(tableName).append("未取到数据库。").toString());
	}

	public String toString() {
		StringBuilder sb = new StringBuilder(256);
		sb.append(tableName).append(":");
		if (this.group != null) {
			sb.append("Group:").append(this.group.getKey()).append(";");
		}
		if (this.fixedType != null) {
			sb.append("FixedType:").append(this.fixedType.toString());
		}
		if (this.variableTypes != null) {
			sb.append("VariableTypes:").append(this.variableTypes.toString());
		}
		if (this.headTableForDetailTableExtra != null) {
			sb.append("headTableForDetailTableExtra:").append(this.headTableForDetailTableExtra.toString());
		}
		if (this.groupDetailTable != null) {
			sb.append("groupDetailTable:").append(this.groupDetailTable.toString());
		}
		return sb.toString();
	}

	public void setHeadTableName(String headTableName) {
		this.headTableName = headTableName;
	}

	public String getHeadTableName() {
		return headTableName;
	}

	/**
	 * Null until first computed; then holds the cached answer of getPreSubmitHeadTableNames.
	 */
	private String[] preCommitHeadTableNames;

	/**
	 * 需要预先提交的主表名
	 * 1.未配置分库时返回空数组
	 * 2.DetailTableInGroupByDetailTable 取本表的主表
	 * 3.DetailTableExtra 取所挂主表
	 * 4.可变类型取DetailTableInGroupByHeadTable或OtherDetailTableInGroupByDetailTable对应的主表
	 */
	public String[] getPreSubmitHeadTableNames() {
		if (this.preCommitHeadTableNames == null) {
			// Returns early without caching, so a later DSN configuration is still picked up on
			// the next call.
			if (MdbDSNItems.instance.isEmpty()) {
				return ArrayUtils.EMPTY_STRING_ARRAY;
			}
			if (this.fixedType == TableGroupType.DetailTableInGroupByDetailTable) {
				this.preCommitHeadTableNames = new String[] { this.headTableName };
			} else if (this.fixedType == TableGroupType.DetailTableExtra) {
				// Needs setHeadTableForDetailTableExtra to have run.
				this.preCommitHeadTableNames = new String[] { this.headTableForDetailTableExtra.headTableName };
			} else if (this.variableTypes != null) {
				List<String> preCommitHeadTableNameList = new ArrayList<String>();
				// Keeps head tables whose variable type is one of the two listed, in map iteration
				// order; e.g. {H1: DetailTableInGroupByHeadTable, H2: any other type} gives [H1].
				for (Map.Entry<String, TableGroupType> entry : this.variableTypes.entrySet()) {
					TableGroupType tableGroupType = entry.getValue();
					if (tableGroupType == TableGroupType.DetailTableInGroupByHeadTable ||
							tableGroupType == TableGroupType.OtherDetailTableInGroupByDetailTable) {
						preCommitHeadTableNameList.add(entry.getKey());
					}
				}
				this.preCommitHeadTableNames = preCommitHeadTableNameList
						.toArray(new String[preCommitHeadTableNameList.size()]);
			} else {
				this.preCommitHeadTableNames = ArrayUtils.EMPTY_STRING_ARRAY;
			}
		}
		return this.preCommitHeadTableNames;
	}
}
