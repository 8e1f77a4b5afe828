/*
 * Builds a tree of the data-struct tables that one source feeds, rooted at the table whose key
 * column points at its own OID. Construction runs in three passes. First, key-field source columns
 * hang each table under the table they point to. Next, struct-table where clauses on a table's OID
 * or SOID column add further parent-child links. Last, checkChildren validates the root's
 * children. A temporary table-to-node map lets a table reached twice share one node, and later
 * lookups walk the finished tree depth-first from the root.
 */
package com.vellelia.yes.datastruct.metaload;

import com.vellelia.yes.datastruct.meta.MetaDataStruct;
import com.vellelia.yes.datastruct.meta.MetaDataStructColumn;
import com.vellelia.yes.datastruct.meta.MetaDataStructSource;
import com.vellelia.yes.datastruct.meta.MetaDataStructSourceColumn;
import com.vellelia.yes.datastruct.meta.MetaDataStructTable;
import com.vellelia.yes.erp.dev.MetaTableCache;
import com.vellelia.yes.erp.dev.TableRelation;
import com.vellelia.yes.mid.mysqls.group.meta.DataObjects;
import com.vellelia.yigo.meta.dataobject.MetaDataObject;
import com.vellelia.yigo.meta.dataobject.MetaTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataStructSourceTableTree {
	/**
	 * Set by the first source column that points to its own table; a second such column raises an
	 * AssertionError.
	 */
	DataStructSourceTableNode root;

	public DataStructSourceTableTree(MetaDataStruct struct, MetaDataStructSource source) throws Throwable {
		Map<MetaDataStructTable, DataStructSourceTableNode> mapForTree = new HashMap<MetaDataStructTable, DataStructSourceTableNode>();

		// 根据关键字段建立表之间的父子关系，指向自身OID的关键字段所在表作为根表
		for (MetaDataStructSourceColumn sourceColumn : source.getColumnCollection()) {
			MetaDataStructColumn column = struct.getColumnCollection().get(sourceColumn.getKey());
			// Only key fields define relations; other source columns are skipped.
			if (column.isKeyField()) {
				MetaDataStructTable table = struct.getTableCollection().get(column.getDataStructTableKey());
				final String originalRealTable = sourceColumn.getOriginalRealTable();
				// A self reference is detected when the column's original real table equals the
				// struct table's ref table, compared ignoring case, and it must then target OID.
				if (table.getRefTable().equalsIgnoreCase(originalRealTable)) {
					if (!"OID".equalsIgnoreCase(sourceColumn.getOriginalColumn())) {
						throw new AssertionError(new StringBuilder("数据结构源").append(source.getKey()).append("中的字段").append(sourceColumn.getKey())
								.append("指向自身，但没有指向OID字段。").toString());
					}
					if (root == null) {
						root = getNode(source, mapForTree, table);
						root.setSourceColumn(sourceColumn);
					} else {
						throw new AssertionError(new StringBuilder("数据结构源").append(source.getKey()).append("存在两个根表，请检查配置。").toString());
					}
				} else {
					// Otherwise the table the column points to becomes the parent and the key
					// column's table the child, and the child node records this source column.
					MetaDataStructTable originalTable = struct.getTableByTableName(originalRealTable);
					DataStructSourceTableNode node = addChild(source, mapForTree, originalTable, table);
					node.setSourceColumn(sourceColumn);
				}
			}
		}

		// Second pass: a struct table's own where clause counts as a relation only when it
		// constrains that table's OID or SOID column.
		Map<MetaDataStructTable, WhereExp> whereExps = DataStructUtils.getStructTableWhereExpression(struct);
		for (MetaDataStructTable table : struct.getTableCollection()) {
			WhereExp whereExp = whereExps.get(table);
			if (whereExp != null) {
				MetaTable metaTable = MetaTableCache.getFullMetaTable(table.getRefTable());
				if (whereExp.hasColumnWhereClause(new ColumnExp(table, metaTable.getOIDColumn()))
						|| whereExp.hasColumnWhereClause(new ColumnExp(table, metaTable.getSOIDColumn()))) {
					// 此列可以作为关系处理。
					List<MetaDataStructTable> tablesInWhereExp = whereExp.getTables();
					int pos = tablesInWhereExp.indexOf(table);
					// The clause must name exactly two tables including this one, and the other
					// becomes the parent; for tables [A, T] with T at index 1, A is the parent.
					if (tablesInWhereExp.size() == 2 && pos >= 0) {
						MetaDataStructTable parentTable = tablesInWhereExp.get(pos == 0 ? 1 : 0);
						addChild(source, mapForTree, parentTable, table);
					} else {
						throw new AssertionError(
								new StringBuilder("数据结构").append(struct.getKey()).append("表").append(table.getKey()).append("中的条件涉及多张表，或不存在本表，错误。").toString());
					}
				}
			}
		}

		// The map is needed only while linking, because the nodes stay reachable from root.
		mapForTree.clear();

		checkChildren(root);
	}

	public DataStructSourceTableNode getRoot() {
		return root;
	}

	/**
	 * Get-or-create by table so that repeated references reuse one node.
	 */
	private static DataStructSourceTableNode getNode(
			MetaDataStructSource source,
			Map<MetaDataStructTable, DataStructSourceTableNode> mapForTree,
			MetaDataStructTable table) {
		DataStructSourceTableNode node = mapForTree.get(table);
		if (node == null) {
			node = new DataStructSourceTableNode(source, table);
			mapForTree.put(table, node);
		}

		return node;
	}

	/**
	 * Creates parent and child nodes when absent and links them, returning the child so the caller
	 * can attach its source column.
	 */
	private static DataStructSourceTableNode addChild(MetaDataStructSource source, Map<MetaDataStructTable, DataStructSourceTableNode> mapForTree,
			MetaDataStructTable parent, MetaDataStructTable child) {
		DataStructSourceTableNode parentNode = mapForTree.get(parent);
		if (parentNode == null) {
			parentNode = new DataStructSourceTableNode(source, parent);
			mapForTree.put(parent, parentNode);
		}

		DataStructSourceTableNode childNode = mapForTree.get(child);
		if (childNode == null) {
			childNode = new DataStructSourceTableNode(source, child);
			mapForTree.put(child, childNode);
		}

		parentNode.addChild(childNode);

		return childNode;
	}

	/**
	 * With fewer than two children there is nothing to check. Children on the same data object
	 * that sit at an outer level are skipped, as are children from another data object whose table
	 * is a head table. All remaining children must be the same struct table, and their where
	 * expressions must be pairwise isolated.
	 */
	private static void checkChildren(DataStructSourceTableNode node) throws Throwable {
		if (node.children == null || node.children.size() <= 1) {
			return;
		}

		MetaDataObject dataObject = node.getDataObject();

		List<DataStructSourceTableNode> needExamine = new ArrayList<DataStructSourceTableNode>();
		for (DataStructSourceTableNode child : node.children) {
			MetaDataObject childDataObject = child.getDataObject();
			if (dataObject == childDataObject) { // 相同的数据对象，检测外层还是内层，外层可以不检测
				TableRelation tableRelation = TableRelation.getTableRelation(dataObject);
				// A relation of parent from the child's table to this node's table marks the child
				// as the outer layer, which needs no check.
				if (tableRelation.relation(child.table.getRefTable(), node.table.getRefTable()) == TableRelation.Relation.parent) { // 如果是外层，则不用处理；内层的表，可能不是本表的
					continue;
				}

				needExamine.add(child);
			} else { // 如果不是同一根表，检查是否是头表是否是包含关系。允许其他表的头部表多次与本表关联
				MetaTable metaTable = DataObjects.getMetaTableByTableNameIgnoreCase(childDataObject, child.table.getRefTable());
				if (!metaTable.isHead()) {
					needExamine.add(child);
					continue;
				}
			}
		}

		int size = needExamine.size();
		if (size <= 1) {
			return;
		}
		// Differing tables among the examined children mean a many-to-many link, which is
		// rejected.
		MetaDataStructTable table = needExamine.get(0).table;
		for (int i = 1; i < size; i++) {
			if (needExamine.get(i).table != table) {
				throw new AssertionError(new StringBuilder("数据结构源").append(node.source.getKey()).append("的表").append(node.table.getKey())
						.append("中存在多对多的表。").toString());
			}
		}

		WhereExp[] whereExps = new WhereExp[size];
		for (int i = 0; i < size; i++) {
			whereExps[i] = needExamine.get(i).getWhereExp();
		}

		// Null means the conditions are isolated; otherwise the array holds the indexes of the
		// first overlapping pair, used in the message.
		int[] result = WhereExpUtils.checkWhereIsolation(whereExps, table);
		if (result != null) {
			throw new AssertionError(new StringBuilder("数据结构源表").append(table.getKey()).append("的条件").append(whereExps[result[0]]).append("和")
					.append(whereExps[result[1]]).append("没有隔离。").toString());
		}
	}

	/**
	 * Depth-first search from root that matches tables by identity and returns null when the table
	 * is absent.
	 */
	public DataStructSourceTableNode getNode(MetaDataStructTable table) {
		return getNode(root, table);
	}

	private static DataStructSourceTableNode getNode(DataStructSourceTableNode node, MetaDataStructTable table) {
		if (node.table == table) {
			return node;
		}

		if (node.children != null) {
			for (DataStructSourceTableNode child : node.children) {
				DataStructSourceTableNode result = getNode(child, table);
				if (result != null) {
					return result;
				}
			}
		}
		return null;
	}
}
