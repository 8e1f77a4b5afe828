/*
 * Validates a data-structure definition and its sources against form and data-object metadata,
 * throwing AssertionError with a descriptive message at the first broken rule. check runs nine
 * checks in a fixed order over the structure's columns and tables and over each source's columns.
 * The where-clause checks parse conditions into expression trees and walk them recursively; the
 * type and reference checks consult MetaTableCache and the global meta factory. Several steps
 * write derived values back into the metadata, such as column types, lengths, precision and scale,
 * and the computed data-object and form keys. Helpers at the end collapse data objects contained
 * in others and format key lists for messages.
 */
package com.vellelia.yes.datastruct.metaload;

import com.vellelia.yes.common.struct.RefObject;
import com.vellelia.yes.datastruct.meta.MetaDataStruct;
import com.vellelia.yes.datastruct.meta.MetaDataStructColumn;
import com.vellelia.yes.datastruct.meta.MetaDataStructSource;
import com.vellelia.yes.datastruct.meta.MetaDataStructSourceColumn;
import com.vellelia.yes.datastruct.meta.MetaDataStructTable;
import com.vellelia.yes.erp.dev.MetaTableCache;
import com.vellelia.yes.mid.mysqls.group.meta.DataObjects;
import com.vellelia.yigo.common.def.DataType;
import com.vellelia.yigo.meta.dataobject.MetaColumn;
import com.vellelia.yigo.meta.dataobject.MetaDataObject;
import com.vellelia.yigo.meta.dataobject.MetaTable;
import com.vellelia.yigo.meta.dataobject.MetaTableCollection;
import com.vellelia.yigo.meta.factory.IMetaFactory;
import com.vellelia.yigo.meta.factory.MetaFactory;
import com.vellelia.yigo.meta.form.MetaForm;
import com.vellelia.yigo.meta.form.MetaFormProfile;

import java.util.ArrayList;
import java.util.List;

import net.dallatro.jsqlparser.JSQLParserException;
import net.dallatro.jsqlparser.expression.BinaryExpression;
import net.dallatro.jsqlparser.expression.Expression;
import net.dallatro.jsqlparser.expression.operators.conditional.AndExpression;
import net.dallatro.jsqlparser.expression.operators.relational.EqualsTo;
import net.dallatro.jsqlparser.expression.operators.relational.ExpressionList;
import net.dallatro.jsqlparser.expression.operators.relational.GreaterThan;
import net.dallatro.jsqlparser.expression.operators.relational.GreaterThanEquals;
import net.dallatro.jsqlparser.expression.operators.relational.InExpression;
import net.dallatro.jsqlparser.expression.operators.relational.ItemsList;
import net.dallatro.jsqlparser.expression.operators.relational.MinorThan;
import net.dallatro.jsqlparser.expression.operators.relational.MinorThanEquals;
import net.dallatro.jsqlparser.expression.operators.relational.NotEqualsTo;
import net.dallatro.jsqlparser.query.extend.ParseHelper;
import net.dallatro.jsqlparser.schema.Column;

public class MetaDataStructCheck {
	/**
	 * The first failing check throws and the later ones are skipped, but values already written by
	 * earlier checks stay in the metadata, such as the column types set by checkColumnType or the
	 * keys set by checkRefTable.
	 */
	public static void check(MetaDataStruct dataStruct, MetaDataStructSource[] dataStructSources) throws Throwable {
		checkWhereClause(dataStruct, dataStructSources);
		checkColumnType(dataStruct, dataStructSources);
		checkRefTable(dataStruct);
		checkSourceOriginalTable(dataStructSources);
		checkDBTableName(dataStruct, dataStructSources);
		checkOneDataOneSource(dataStruct, dataStructSources);
		checkConstValueAndOriginalTable(dataStructSources);
		checkTableRefField(dataStruct, dataStructSources);
		checkNotExistMultiToMulti(dataStruct, dataStructSources);
	}

	// 对结构和其多个源之间存在存多多关系的检查
	private static void checkNotExistMultiToMulti(MetaDataStruct dataStruct, MetaDataStructSource[] dataStructSources) throws Throwable {
		// Each tree is built and immediately discarded, so this check consists only of
		// construction; any exception the DataStructSourceTableTree constructor raises propagates
		// out of check.
		for (MetaDataStructSource source : dataStructSources) {
			new DataStructSourceTableTree(dataStruct, source);
		}
	}

	// 对where条件定义检查
	private static void checkWhereClause(MetaDataStruct dataStruct, MetaDataStructSource[] dataStructSources) throws Throwable {
		// Only key fields may carry a condition. Their conditions are checked with isInDSTable
		// true, so every column in them is resolved through its own table qualifier; any other
		// column with a non-empty condition fails at once.
		for (MetaDataStructColumn column : dataStruct.getColumnCollection()) {
			String whereClause = column.getWhereClause();
			if (column.isKeyField()) {
				if (whereClause != null && whereClause.length() > 0) {
					try {
						checkWhereClause(whereClause, column.getDataStructTableKey(), true, dataStruct);
					} catch (AssertionError e) {
						throw new AssertionError("数据结构" + dataStruct.getKey() + "的字段" + column.getKey() + "的条件检查不通过，" + e.getMessage());
					}
				}
			} else {
				if (whereClause != null && whereClause.length() > 0) {
					throw new AssertionError("数据结构" + dataStruct.getKey() + "的字段" + column.getKey() + "定义了条件，错误，只有数据结构关联字段能定义条件。");
				}
			}
		}
		// Source columns match structure columns by key, so a source condition is allowed only
		// when its counterpart is a key field; it is checked with isInDSTable false, which lets
		// unqualified columns default to that key field's table.
		for (MetaDataStructSource source : dataStructSources) {
			for (MetaDataStructSourceColumn column : source.getColumnCollection()) {
				String whereClause = column.getWhereClause();
				if (whereClause != null && whereClause.length() > 0) {
					MetaDataStructColumn dsColumn = dataStruct.getColumnCollection().get(column.getKey());
					if (!dsColumn.isKeyField()) {
						throw new AssertionError("数据结构源" + source.getKey() + "的字段" + column.getKey() + "不是关联字段，但设置了条件，错误。");
					}
					try {
						checkWhereClause(whereClause, dsColumn.getDataStructTableKey(), false, dataStruct);
					} catch (AssertionError e) {
						throw new AssertionError("数据结构源" + source.getKey() + "字段" + column.getKey() + "的条件检查不通过，" + e.getMessage());
					}
				}
			}
		}
	}

	/**
	 * A parse failure becomes an AssertionError carrying the original text, so callers only have
	 * to handle AssertionError.
	 */
	private static boolean checkWhereClause(String whereClause, String table, boolean isInDSTable, MetaDataStruct dataStruct)
			throws Throwable {
		// 首先解析此条件的SQL
		Expression expression;
		try {
			expression = WhereExpUtils.parseExpression(whereClause);
		} catch (JSQLParserException e1) {
			throw new AssertionError(whereClause + "解析错误，" + e1.getMessage());
		}

		return checkWhereClause(expression, whereClause, table, isInDSTable, dataStruct);
	}

	/**
	 * An AND node is valid when both halves are. A comparison (=, !=, >, >=, <, <=) is valid when
	 * each side is a constant or a known column, and a column IN list is valid when every item is
	 * a constant; anything else, OR included, fails. checkWhereClauseColumn returns true or
	 * throws, so a bad operand surfaces as an AssertionError, not as false. Example: "t1.a = 1 AND
	 * t1.b IN (2, 3)" passes when t1 names a structure table whose referenced table has columns a
	 * and b.
	 */
	private static boolean checkWhereClause(Expression expression, String whereClause, String table, boolean isInDSTable,
			MetaDataStruct dataStruct) throws Throwable {
		if (expression instanceof AndExpression) {
			AndExpression tmp = (AndExpression) expression;
			if (checkWhereClause(tmp.getLeftExpression(), whereClause, table, isInDSTable, dataStruct) && checkWhereClause(
					tmp.getRightExpression(), whereClause, table, isInDSTable, dataStruct)) {
				return true;
			}
			return false;
		}
		if (expression instanceof EqualsTo || expression instanceof NotEqualsTo || expression instanceof GreaterThan
				|| expression instanceof GreaterThanEquals || expression instanceof MinorThan
				|| expression instanceof MinorThanEquals) {
			BinaryExpression tmp = (BinaryExpression) expression;
			Expression left = tmp.getLeftExpression();
			Expression right = tmp.getRightExpression();
			if (ParseHelper.getParsedSqlUtil().isConstant(left) || checkWhereClauseColumn(left, whereClause, table, isInDSTable,
					dataStruct)) {
				if (ParseHelper.getParsedSqlUtil().isConstant(right) || checkWhereClauseColumn(right, whereClause, table,
						isInDSTable, dataStruct)) {
					return true;
				}
			}
			return false;
		} else if (expression instanceof InExpression) {
			InExpression tmp = (InExpression) expression;
			Expression left = tmp.getLeftExpression();
			checkWhereClauseColumn(left, whereClause, table, isInDSTable, dataStruct);
			ItemsList right = tmp.getItemsList();
			// Only a plain expression list is accepted; any other item-list form is rejected as
			// not all constants.
			if (right instanceof ExpressionList) {
				List<?> values = ((ExpressionList) right).getExpressions();
				for (int i = 0; i < values.size(); i++) {
					Object value = values.get(i);
					if (value instanceof Expression) {
						if (ParseHelper.getParsedSqlUtil().isConstant((Expression) value)) {
							continue;
						}
						throw new AssertionError("条件内容" + expression.toString() + "不全是常量。");
					} else {
						throw new AssertionError("条件内容" + expression.toString() + "不全是常量。");
					}
				}
				return true;
			} else {
				throw new AssertionError("条件内容" + expression.toString() + "不全是常量。");
			}
		} else {
			throw new AssertionError("条件只支持and，=、!=、>、>=、<、<=比较符，字段In常量。");
		}
	}

	/**
	 * Accepts only Column expressions. The column's table must resolve through getTableByKeyOrName
	 * to a table of this structure, and its name must exist in that table's referenced table
	 * according to MetaTableCache.
	 */
	private static boolean checkWhereClauseColumn(Expression expression, String whereClause, String tableKey, boolean isInDSTable,
			MetaDataStruct dataStruct) throws Throwable {
		if (expression instanceof Column) {
			Column column = (Column) expression;
			// Structure-column conditions take the table from the column's qualifier. Source
			// conditions treat an unqualified column, such as b in "b = 1", as belonging to
			// tableKey, the table of the key field the condition is attached to.
			if (isInDSTable) {
				String columnTableName = column.getTable().getWholeTableName();
				MetaDataStructTable columnTable = dataStruct.getTableByKeyOrName(columnTableName);
				if (columnTable == null) {
					throw new AssertionError("字段" + column + "中的表名不存在。");
				}
				if (!MetaTableCache.isExistColumn(columnTable.getRefTable(), column.getColumnName())) {
					throw new AssertionError("字段" + column + "在数据库（Yigo的配置中）不存在。");
				}
			} else {
				String columnTableName;
				if (column.getTable() == null || column.getTable().getName() == null) {
					columnTableName = tableKey;
				} else {
					columnTableName = column.getTable().getName();
				}
				MetaDataStructTable columnTable = dataStruct.getTableByKeyOrName(columnTableName);
				if (columnTable == null) {
					throw new AssertionError("字段" + column + "中的表名不存在。");
				}
				if (!MetaTableCache.isExistColumn(columnTable.getRefTable(), column.getColumnName())) {
					throw new AssertionError("字段" + column + "在数据库（Yigo的配置中）不存在。");
				}
			}
			return true;
		} else {
			throw new AssertionError("条件内容" + expression.toString() + "不是字段。");
		}
	}

	/**
	 * Derives each structure column's type from its sources. Key fields must be fed by constants
	 * that parse as long values or by original columns of type 1010. Table-reference fields copy
	 * the referenced column's type and size and must have no source. Other fields take the common
	 * type of every source that feeds them.
	 */
	private static void checkColumnType(MetaDataStruct dataStruct, MetaDataStructSource[] dataStructSources) throws Throwable {
		// Out-parameter shared by every iteration; checkConstValueType fills it only when it
		// fails, and its text goes into the thrown message.
		RefObject<String> errorInfo = new RefObject<String>(null);
		for (MetaDataStructColumn column : dataStruct.getColumnCollection()) {
			if (column.isKeyField()) {
				// Key fields always get type 1010, the code that checkConstValueType tests with
				// Long.parseLong.
				column.setDataType(1010);
				for (MetaDataStructSource source : dataStructSources) {
					MetaDataStructSourceColumn sourceColumn = source.getColumnCollection().get(column.getKey());
					if (sourceColumn != null) {
						// 对常量判断类型是不是长整型，源为表同样，判断数据库配置的类型
						String constValue = sourceColumn.getConstValue();
						if (constValue != null && constValue.length() > 0) {
							if (!checkConstValueType(constValue, 1010, errorInfo)) {
								throw new AssertionError("数据结构源" + source.getKey() + "中字段" +
										sourceColumn.getKey() + "类型不对，" + errorInfo.getValue());
							}
						} else {
							// A source column with neither a constant nor an original real table
							// is not checked here.
							if (sourceColumn.getOriginalRealTable() != null && sourceColumn.getOriginalRealTable().length() > 0) {
								if (MetaTableCache.isExistColumn(sourceColumn.getOriginalRealTable(), sourceColumn
										.getOriginalColumn())) {
									int type = MetaTableCache.getDataType(sourceColumn.getOriginalRealTable(), sourceColumn
											.getOriginalColumn());
									if (type != 1010) {
										throw new AssertionError("数据结构源" + source.getKey() + "中字段" + sourceColumn.getKey()
												+ "指向关联字段，类型不为Long，错误。");
									}
								} else {
									throw new AssertionError("数据结构源" + source.getKey() + "中字段" + sourceColumn.getKey()
											+ "在数据库（Yigo配置）中不存在。");
								}
							}
						}
					}
				}
			} else {
				if (column.isTableRefField()) {
					// The referenced database table comes from the structure table that owns the
					// column; the column's ref column name is then looked up in it.
					String tableName = dataStruct.getTableCollection().get(column.getDataStructTableKey()).getRefTable();
					String columnName = column.getRefColumn();
					// 在数据库定义'引用字段'，第一就是判断其存在性
					if (MetaTableCache.isExistColumn(tableName, columnName)) {
						// 然后将此字段设置成其原始的类型，长度、小数位数等
						int dataType = MetaTableCache.getDataType(tableName, columnName);
						// Length is copied only for type 1002, and precision and scale only for
						// type 1005; for other types those attributes keep their previous values.
						if (dataType == 1002) {
							column.setLength(MetaTableCache.getLength(tableName, columnName));
						} else if (dataType == 1005) {
							column.setPrecision(MetaTableCache.getPrecision(tableName, columnName));
							column.setScale(MetaTableCache.getScale(tableName, columnName));
						}
						column.setDataType(dataType);
						// 通过引用字段创建出来的，其值不能直接指向原始字段，比如为FormID
						for (MetaDataStructSource source : dataStructSources) {
							MetaDataStructSourceColumn sourceColumn = source.getColumnCollection().get(column.getKey());
							if (sourceColumn != null) {
								throw new AssertionError("数据结构源" + source.getKey() + "中字段" + sourceColumn.getKey()
										+ "指向关系引用字段，错误。");
							}
						}
					} else {
						throw new AssertionError("数据结构" + dataStruct.getKey() + "中字段" + column.getKey() +
										"的引用字段在数据库（Yigo配置）中不存在。");
					}
				} else {
					if (column.isOtherField()) {
						// 各源中的类型必须一致，字符串长度取最大值
						int dataType = -1;
						int length = 0;
						int precision = 0;
						int scale = 0;
						for (MetaDataStructSource source : dataStructSources) {
							MetaDataStructSourceColumn sourceColumn = source.getColumnCollection().get(column.getKey());
							if (sourceColumn != null) {
								int sourceDataType;
								int sourceLength = 0;
								int sourcePrecision = 0;
								int sourceScale = 0;
								String constValue = sourceColumn.getConstValue();
								// Constants are typed by their text via getConstValueType.
								// Example: "'abc'" has 5 characters, so its length is (5 - 2) * 5
								// = 15.
								if (constValue != null && constValue.length() > 0) {
									sourceDataType = getConstValueType(constValue);
									if (sourceDataType == 1002) {
										// 为了简单默认其每个字符占5个数据库字符
										sourceLength = (constValue.length() - 2) * 5;
									}
								} else {
									sourceDataType = MetaTableCache.getDataType(sourceColumn.getOriginalRealTable(), sourceColumn
											.getOriginalColumn());
									if (sourceDataType == 1002) {
										sourceLength = MetaTableCache.getLength(sourceColumn.getOriginalRealTable(),
												sourceColumn.getOriginalColumn());
									} else if (sourceDataType == 1005) {
										sourcePrecision = MetaTableCache.getPrecision(sourceColumn.getOriginalRealTable(),
												sourceColumn.getOriginalColumn());
										sourceScale = MetaTableCache.getScale(sourceColumn.getOriginalRealTable(), sourceColumn
												.getOriginalColumn());
									}
								}
								if (dataType == -1) {
									// 第一次循环直接将几个设置成源端的
									dataType = sourceDataType;
									length = sourceLength;
									precision = sourcePrecision;
									scale = sourceScale;
								} else {
									// 类型必须一致
									if (dataType != sourceDataType) {
										throw new AssertionError("数据结构源" + source.getKey() + "中字段" + sourceColumn.getKey()
												+ "类型不一致，指向同一字段的源类型应相同。");
									}
									// 字符串应取最大值
									length = Integer.max(length, sourceLength);
									// 数值类型的精度和小数位数必须相同
									if (precision != sourcePrecision || scale != sourceScale) {
										throw new AssertionError("数据结构源" + source.getKey() + "中字段" + sourceColumn.getKey()
												+ "类型数值精度或小数位数不一致，指向同一字段的源类型应相同。");
									}
								}
							}
						}
						// 在源中没有被引用，这个感觉不可以
						if (dataType == -1) {
							throw new AssertionError("数据结构" + dataStruct.getKey() + "中字段" + column.getKey()
									+ "在源中没有被引用，可能是个错误。");
						} else {
							// The merged attributes overwrite the column's, so a column fed only
							// by sources other than 1002 ends up with length 0.
							column.setDataType(dataType);
							column.setLength(length);
							column.setPrecision(precision);
							column.setScale(scale);
						}
					}
				}
			}
		}
	}

	/**
	 * Classifies a constant by shape only. Text longer than two characters and wrapped in single
	 * quotes is 1002, and anything else is 1001: "'x'" gives 1002, while "''" and "42" give 1001.
	 */
	private static int getConstValueType(String constValue) {
		if (constValue.length() > 2 && constValue.startsWith("'") && constValue.endsWith("'")) {
			return 1002;
		} else {
			return 1001;
		}
	}

	/**
	 * Returns whether constValue suits dataType and, when it does not, writes the reason into
	 * errorInfo. 1010 must parse with Long.parseLong and 1001 with Integer.parseInt, so
	 * "3000000000" passes for 1010 but fails for 1001. 1002 needs surrounding quotes and here also
	 * accepts "''"; any other code fails with its DataType name.
	 */
	private static boolean checkConstValueType(String constValue, int dataType, RefObject<String> errorInfo) {
		// 对常量判断类型是不是长整型
		if (dataType == 1010) {
			try {
				Long.parseLong(constValue);
				return true;
			} catch (NumberFormatException exp) {
				errorInfo.setValue("常量值" + constValue + "不是长整型。");
				return false;
			}
		} else if (dataType == 1001) {
			try {
				Integer.parseInt(constValue);
				return true;
			} catch (NumberFormatException exp) {
				errorInfo.setValue("常量值" + constValue + "不是整型。");
				return false;
			}
		} else if (dataType == 1002) {
			if (constValue.length() >= 2 && constValue.startsWith("'") && constValue.endsWith("'")) {
				return true;
			} else {
				errorInfo.setValue("常量值" + constValue + "不是字符串类型。");
				return false;
			}
		} else {
			errorInfo.setValue("常量不支持" + DataType.toString(dataType) + "类型。");
			return false;
		}
	}

	// 对表引用的关联单据关联表单存在性的检查。
	private static void checkRefTable(MetaDataStruct dataStruct) throws Throwable {
		// For each structure table, resolves the data object and form it refers to. A form alone
		// yields its data source's data object. A given data object must contain the ref table,
		// matched by name ignoring case. With neither, the data objects holding the table are
		// collapsed by removeRepeatDataObject, and exactly one must remain. Without a form,
		// exactly one form must use that data object.
		for (MetaDataStructTable table : dataStruct.getTableCollection()) {
			String refTable = table.getRefTable();
			String dataObjectKey = table.getRefDataObject();
			String formKey = table.getRefForm();
			// 只定义了表单时，由表单取得数据对象
			if (formKey != null && formKey.length() > 0 && (dataObjectKey == null || dataObjectKey.length() == 0)) {
				dataObjectKey = MetaFactory.getGlobalInstance().getMetaForm(formKey).getDataSource().getDataObject().getKey();
				// setCalcedRefDataObject is called only when the key is derived, here from the
				// form or below from the table lookup, never for an explicitly given key.
				table.setCalcedRefDataObject(dataObjectKey);
			}

			// 如果有原始数据对象，判断此表是否存在即可
			if (dataObjectKey != null && dataObjectKey.length() > 0) {
				MetaDataObject metaDataObject = MetaFactory.getGlobalInstance().getDataObject(dataObjectKey);
				if (DataObjects.getMetaTableByTableNameIgnoreCase(metaDataObject, refTable) == null) {
					throw new AssertionError("数据结构" + dataStruct.getKey() + "中表" + table.getKey() + "的原始表不存在。");
				}
			} else {
				if (dataObjectKey == null || dataObjectKey.length() == 0) {
					List<MetaDataObject> metaDataObjects = DataObjects.getInstance().getDataObjectsByTableName(table.getRefTable());
					metaDataObjects = removeRepeatDataObject(metaDataObjects);
					// Both zero candidates and several uncollapsible ones fail, and the message
					// lists the candidate keys, e.g. "[DO1,DO2]".
					if (metaDataObjects == null || metaDataObjects.isEmpty() || metaDataObjects.size() > 1) {
						throw new AssertionError("数据结构" + dataStruct.getKey() + "中表" + table.getKey() + "的原始表不存在或无法定位一个数据对象，"
								+ getMetaDataObjectKeys(metaDataObjects) + "。");
					}
					dataObjectKey = metaDataObjects.get(0).getKey();
				}
				table.setCalcedRefDataObject(dataObjectKey);
			}
			if (formKey == null || formKey.length() == 0) {
				// getMetaFormsByDataObject compares by identity, so a form is found only when its
				// data source holds the very instance that getDataObject returns here.
				List<MetaForm> metaForms = getMetaFormsByDataObject(MetaFactory.getGlobalInstance().getDataObject(dataObjectKey));
				if (metaForms == null || metaForms.isEmpty() || metaForms.size() > 1) {
					throw new AssertionError("数据结构" + dataStruct.getKey() + "中表" + table.getKey() + "的原始表不存在或无法定位一个表单，"
							+ getMetaFormKeys(metaForms) + "。");
				}
				formKey = metaForms.get(0).getKey();
				table.setCalcedRefForm(formKey);
			}
		}
	}

	// 对表字段的关联单据关联表单存在性的检查。
	private static void checkSourceOriginalTable(MetaDataStructSource[] dataStructSources) throws Throwable {
		// Only source columns naming an original table are handled. The text before the first dot
		// selects the owner: "DO1.T" names data object DO1, "[F1].T" names form F1, and "T" or
		// ".T" names neither. The table itself is then checked through originalRealTable, not
		// through the text after the dot.
		for (MetaDataStructSource source : dataStructSources) {
			for (MetaDataStructSourceColumn sourceColumn : source.getColumnCollection()) {
				String originalTable = sourceColumn.getOriginalTable();
				if (originalTable != null && originalTable.length() > 0) {
					String originalRealTable = sourceColumn.getOriginalRealTable();
					String dataObjectKey;
					String formKey;
					int pos = originalTable.indexOf(".");
					String prefix = (pos > 0) ? originalTable.substring(0, pos) : null;
					dataObjectKey = (prefix == null || !prefix.startsWith("[")) ? prefix : null;
					// "[]" yields neither a form nor a data object, because it also starts with
					// "[", so the column falls through to the lookup by table name.
					formKey = (prefix != null && prefix.startsWith("[") && prefix.length() > 2) ? (prefix.substring(1, prefix
							.length() - 1)) : null;
					if (formKey != null) {
						dataObjectKey = MetaFactory.getGlobalInstance().getMetaForm(formKey).getDataSource().getDataObject()
								.getKey();
					}
					if (dataObjectKey != null) {
						MetaDataObject metaDataObject = MetaFactory.getGlobalInstance().getDataObject(dataObjectKey);
						if (DataObjects.getMetaTableByTableNameIgnoreCase(metaDataObject, originalRealTable) == null) {
							throw new AssertionError("数据结构源" + source.getKey() + "中字段" + sourceColumn.getKey() + "的原始表不存在。");
						}
					} else {
						List<MetaDataObject> metaDataObjects = DataObjects.getInstance().getDataObjectsByTableName(
								originalRealTable);
						metaDataObjects = removeRepeatDataObject(metaDataObjects);
						if (metaDataObjects == null || metaDataObjects.isEmpty() || metaDataObjects.size() > 1) {
							throw new AssertionError("数据结构源" + source.getKey() + "中字段" + sourceColumn.getKey()
									+ "的原始表不存在或无法定位一个数据对象，" + getMetaDataObjectKeys(metaDataObjects) + "。");
						}
						dataObjectKey = metaDataObjects.get(0).getKey();
					}
					if (formKey == null) {
						List<MetaForm> metaForms = getMetaFormsByDataObject(MetaFactory.getGlobalInstance().getDataObject(
								dataObjectKey));
						if (metaForms == null || metaForms.isEmpty() || metaForms.size() > 1) {
							throw new AssertionError("数据结构源" + source.getKey() + "中字段" + sourceColumn.getKey()
									+ "的原始表不存在或无法定位一个表单，" + getMetaFormKeys(metaForms) + "。");
						}
						formKey = metaForms.get(0).getKey();
					}
					// Both keys are written back for each such column, whether they were named or
					// derived.
					sourceColumn.setOriginalDataObjectKey(dataObjectKey);
					sourceColumn.setOriginalFormKey(formKey);
				}
			}
		}
	}

	// 根据数据对象获取其所有单据
	private static List<MetaForm> getMetaFormsByDataObject(MetaDataObject metaDataObject) throws Throwable {
		// Loads every form the factory lists and keeps those whose data source holds this exact
		// data-object instance; callers treat an empty result, or one with more than one entry, as
		// a failure.
		List<MetaForm> result = new ArrayList<MetaForm>();
		IMetaFactory metaFactory = MetaFactory.getGlobalInstance();
		for (MetaFormProfile formProfile : metaFactory.getMetaFormList()) {
			MetaForm metaForm = metaFactory.getMetaForm(formProfile.getKey());
			if (metaForm.getDataSource() != null && metaForm.getDataSource().getDataObject() == metaDataObject) {
				result.add(metaForm);
			}
		}
		return result;
	}

	// 去除被包含的元数据对象
	public static List<MetaDataObject> removeRepeatDataObject(List<MetaDataObject> list) {
		// Collapses the list so that no kept object is included in another, per
		// isDataObjectInclude; lists that are null or have at most one entry come back as given.
		// Passes repeat until the size stops changing. Example: B and C are both inside A, in
		// order B, C, A; the first pass gives [A, C], the second [A], and the third stops.
		if (list == null || list.size() <= 1) {
			return list;
		}
		List<MetaDataObject> result = removeRepeatDataObjectOne(list);
		while (result.size() != list.size()) {
			list = result;
			result = removeRepeatDataObjectOne(list);
		}
		return result;
	}

	// 去除被包含的元数据对象，只处理一遍
	private static List<MetaDataObject> removeRepeatDataObjectOne(List<MetaDataObject> list) {
		// Objects of primary type 2 are dropped. Each other object is compared with the kept ones
		// in order: it is discarded if one includes it, replaces the first one it includes, or is
		// appended otherwise.
		List<MetaDataObject> result = new ArrayList<MetaDataObject>(list.size());
		for (MetaDataObject tmp : list) {
			if (tmp.getPrimaryType().intValue() != 2) {
				boolean isProcessed = false;
				int size = result.size();
				for (int i = 0; i < size; i++) {
					MetaDataObject tmpInResult = result.get(i);
					if (isDataObjectInclude(tmpInResult, tmp)) {
						isProcessed = true;
						break;
					} else {
						if (isDataObjectInclude(tmp, tmpInResult)) {
							result.set(i, tmp);
							isProcessed = true;
							break;
						}
					}
				}
				if (!isProcessed) {
					result.add(tmp);
				}
			}
		}
		return result;
	}

	/**
	 * dataObject1 includes dataObject2 when it has at least as many tables and every persistent
	 * table of dataObject2 exists in it under the same key with all its columns, skipping columns
	 * that are both non-persistent and ignored by queries. An object always includes itself.
	 */
	private static boolean isDataObjectInclude(MetaDataObject dataObject1, MetaDataObject dataObject2) {
		if (dataObject1 == dataObject2) {
			return true;
		}
		MetaTableCollection tables1 = dataObject1.getTableCollection();
		MetaTableCollection tables2 = dataObject2.getTableCollection();
		int tableCount1, tableCount2;
		tableCount1 = (tables1 == null) ? 0 : tables1.size();
		tableCount2 = (tables2 == null) ? 0 : tables2.size();
		// Having fewer tables alone rules out inclusion.
		if (tableCount1 >= tableCount2) {
			for (int i = 0; i < tableCount2; i++) {
				MetaTable table2 = tables2.get(i);
				if (table2.isPersist()) {
					MetaTable table1 = tables1.get(table2.getKey());
					if (table1 == null) {
						return false;
					}
					for (MetaColumn column2 : table2) {
						// 非持久化 且 忽略查询的字段，不用判断
						if (!column2.isPersist() && column2.isIgnoreQuery()) {
							continue;
						}
						MetaColumn column1 = table1.get(column2.getKey());
						if (column1 == null) {
							return false;
						}
					}
				}
			}
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Formats keys for messages: a null list gives "null", an empty one "[]", and keys A and B
	 * give "[A,B]".
	 */
	static String getMetaDataObjectKeys(List<MetaDataObject> list) {
		if (list == null) {
			return "null";
		}
		int size = list.size();
		if (size == 0) {
			return "[]";
		}
		StringBuilder sb = new StringBuilder(128).append("[").append(list.get(0).getKey());
		for (int i = 1; i < size; i++) {
			sb.append(",").append(list.get(i).getKey());
		}
		return sb.append("]").toString();
	}

	private static String getMetaFormKeys(List<MetaForm> list) {
		if (list == null) {
			return "null";
		}
		int size = list.size();
		if (size == 0) {
			return "[]";
		}
		StringBuilder sb = new StringBuilder(128).append("[").append(list.get(0).getKey());
		for (int i = 1; i < size; i++) {
			sb.append(",").append(list.get(i).getKey());
		}
		return sb.append("]").toString();
	}

	// 源字段来自多个原始表时需要定义DBTableName，否则不应定义
	private static void checkDBTableName(MetaDataStruct dataStruct, MetaDataStructSource[] dataStructSources) {
		boolean hasKeyField = false;
		boolean hasOtherField = false;
		boolean hasTableRefField = false;
		for (MetaDataStructColumn column : dataStruct.getColumnCollection()) {
			hasKeyField = hasKeyField || column.isKeyField();
			hasTableRefField = hasTableRefField || column.isTableRefField();
			hasOtherField = hasOtherField || column.isOtherField();
		}
		// 判断每个源的字段是否都来自同一原始表
		boolean isSameTable = true;
		// isSameTable becomes false when any single source has columns from two different original
		// real tables. Columns without a table are skipped, and tables are compared within a
		// source, not across sources: T1, none, T1 count as one table, T1 then T2 do not.
		for (MetaDataStructSource source : dataStructSources) {
			String originalTable = null;
			for (MetaDataStructSourceColumn sourceColumn : source.getColumnCollection()) {
				String colunmOriginalTable = sourceColumn.getOriginalRealTable();

				if (originalTable == null) {
					if (colunmOriginalTable != null) {
						originalTable = colunmOriginalTable;
					}
					continue;
				}

				if (!originalTable.equals(colunmOriginalTable) && colunmOriginalTable != null) {
					isSameTable = false;
				}
			}
		}

		// A relation table name is required when some source mixes original tables and forbidden
		// otherwise, so both mismatched combinations throw.
		boolean hasDBTableName = dataStruct.getRelationTableName() != null && dataStruct.getRelationTableName().length() > 0;

		if (isSameTable && hasDBTableName) {
			throw new AssertionError("数据结构" + dataStruct.getKey() + "不应该定义DBTableName。");
		}
		if (!isSameTable && !hasDBTableName) {
			throw new AssertionError("数据结构" + dataStruct.getKey() + "需要定义DBTableName。");
		}
	}

	/*
	 * 对一个数据结构中表到表的关系的检查，比如每对关系的条件几个源加起来满足隔离性，左连接的正确性等。
	 */
	private static void checkOneDataOneSource(MetaDataStruct dataStruct, MetaDataStructSource[] dataStructSources)
			throws Throwable {
		// Gathers each tree's root table and every table reached through an outer-join source
		// column, each listed once. For each such table, the where expressions of the matching
		// nodes form an array indexed like dataStructSources, with null for sources whose tree
		// lacks the table; WhereExpUtils.checkWhereIsolation judges the array as a whole.
		int sourceSize = dataStructSources.length;
		DataStructSourceTableTree[] sourceTableTrees = new DataStructSourceTableTree[sourceSize];
		for (int i = 0; i < sourceSize; i++) {
			sourceTableTrees[i] = new DataStructSourceTableTree(dataStruct, dataStructSources[i]);
		}

		List<MetaDataStructTable> needCheckTables = new ArrayList<MetaDataStructTable>();
		for (DataStructSourceTableTree sourceTableTree : sourceTableTrees) {
			addListNotRepeat(needCheckTables, sourceTableTree.root.table);
			getNeedCheckTables(sourceTableTree.root, needCheckTables);
		}
		for (MetaDataStructTable table : needCheckTables) {
			// Position i stays aligned with dataStructSources[i], so each entry identifies its
			// source.
			WhereExp[] whereExps = new WhereExp[sourceSize];
			for (int i = 0; i < sourceSize; i++) {
				DataStructSourceTableNode sourceTableNode = sourceTableTrees[i].getNode(table);
				if (sourceTableNode != null) {
					whereExps[i] = sourceTableNode.getWhereExp();
				}
			}
			WhereExpUtils.checkWhereIsolation(whereExps, table);
		}
	}

	private static <T> void addListNotRepeat(List<T> list, T t) {
		if (!list.contains(t)) {
			list.add(t);
		}
	}

	/**
	 * Depth-first walk that adds a node's table when its source column is an outer join; nodes
	 * without a source column are skipped. Returns the list it was given.
	 */
	private static List<MetaDataStructTable> getNeedCheckTables(DataStructSourceTableNode sourceTableNode,
			List<MetaDataStructTable> result) {
		MetaDataStructSourceColumn sourceColumn = sourceTableNode.getSourceColumn();
		if (sourceColumn != null && sourceColumn.isOuterJoin()) {
			addListNotRepeat(result, sourceTableNode.table);
		}
		if (sourceTableNode.children != null) {
			for (DataStructSourceTableNode child : sourceTableNode.children) {
				getNeedCheckTables(child, result);
			}
		}
		return result;
	}

	// 不能同时定义字段在哪个表及其常量
	private static void checkConstValueAndOriginalTable(MetaDataStructSource[] dataStructSources) {
		// A constant and an original table must not both be set, since checkColumnType takes the
		// type from the constant whenever one is present.
		for (MetaDataStructSource source : dataStructSources) {
			for (MetaDataStructSourceColumn sourceColumn : source.getColumnCollection()) {
				String constValue = sourceColumn.getConstValue();
				String originalTable = sourceColumn.getOriginalTable();
				if (constValue != null && constValue.length() > 0 && originalTable != null && originalTable.length() > 0) {
					throw new AssertionError("数据结构源" + source.getKey() + "中字段" + sourceColumn.getKey()
							+ "同时定义的常量和源表，错误。");
				}
			}
		}
	}

	// 不允许指向表引用字段。
	private static void checkTableRefField(MetaDataStruct dataStruct, MetaDataStructSource[] dataStructSources) {
		// Every source column's key must name a structure column that is not a table-reference
		// field.
		for (MetaDataStructSource source : dataStructSources) {
			for (MetaDataStructSourceColumn sourceColumn : source.getColumnCollection()) {
				MetaDataStructColumn column = dataStruct.getColumnCollection().get(sourceColumn.getKey());
				if (column.isTableRefField()) {
					throw new AssertionError("数据结构源" + source.getKey() + "中字段" + sourceColumn.getKey() + "是表引用字段，错误。");
				}
			}
		}
	}
}
