/*
 * Joins several per-subquery result sets in memory and exposes the outcome as a read-only JDBC
 * ResultSet. The constructor builds posList, one int array per output row holding a 1-based row
 * number for each source set (0 where nothing joined). It starts from every row of the first set,
 * then merge-joins or cross-joins each later subquery. It then adds a synthetic row for
 * aggregate-only queries, orders the rows, drops repeated rows of value-generated subqueries,
 * appends a calc-item table as the last source and maps column names and indexes to sources. Typed
 * reads turn the cursor row, through posList, into a move on the owning source.
 */
package com.vellelia.yes.mid.mysqls.resultset;

import com.vellelia.erp.mid.util.NotImplemented;
import com.vellelia.yes.common.struct.HashMapIgnoreCase;
import com.vellelia.yes.mid.connection.dbmanager.mysqls.Parameters;
import com.vellelia.yes.mid.mysqls.execute.QueryPlan;
import com.vellelia.yes.mid.mysqls.processselect.RelationBetweenSubQuery;
import com.vellelia.yes.mid.mysqls.processselect.SubQuery;
import com.vellelia.yes.mid.mysqls.processselect.SubQuerys;
import com.vellelia.yes.mid.mysqls.sql.SelectSqlInfo;
import com.vellelia.yigo.common.util.TypeConvertor;
import com.vellelia.yigo.struct.datatable.ColumnInfo;
import com.vellelia.yigo.struct.datatable.DataTable;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.dallatro.jsqlparser.expression.BinaryExpression;
import net.dallatro.jsqlparser.expression.CaseExpression;
import net.dallatro.jsqlparser.expression.DateValue;
import net.dallatro.jsqlparser.expression.DoubleValue;
import net.dallatro.jsqlparser.expression.Expression;
import net.dallatro.jsqlparser.expression.Function;
import net.dallatro.jsqlparser.expression.LongValue;
import net.dallatro.jsqlparser.expression.Parenthesis;
import net.dallatro.jsqlparser.expression.StringValue;
import net.dallatro.jsqlparser.expression.WhenClause;
import net.dallatro.jsqlparser.expression.operators.arithmetic.Addition;
import net.dallatro.jsqlparser.expression.operators.arithmetic.Division;
import net.dallatro.jsqlparser.expression.operators.arithmetic.Modulo;
import net.dallatro.jsqlparser.expression.operators.arithmetic.Multiplication;
import net.dallatro.jsqlparser.expression.operators.arithmetic.Subtraction;
import net.dallatro.jsqlparser.expression.operators.conditional.AndExpression;
import net.dallatro.jsqlparser.expression.operators.conditional.OrExpression;
import net.dallatro.jsqlparser.expression.operators.relational.EqualsTo;
import net.dallatro.jsqlparser.expression.operators.relational.ExpressionList;
import net.dallatro.jsqlparser.expression.operators.relational.GreaterThan;
import net.dallatro.jsqlparser.expression.operators.relational.GreaterThanEquals;
import net.dallatro.jsqlparser.expression.operators.relational.InExpression;
import net.dallatro.jsqlparser.expression.operators.relational.IsNullExpression;
import net.dallatro.jsqlparser.expression.operators.relational.ItemsList;
import net.dallatro.jsqlparser.expression.operators.relational.MinorThan;
import net.dallatro.jsqlparser.expression.operators.relational.MinorThanEquals;
import net.dallatro.jsqlparser.expression.operators.relational.NotEqualsTo;
import net.dallatro.jsqlparser.schema.Column;
import net.dallatro.jsqlparser.statement.select.SelectExpressionItem;

import org.apache.commons.lang3.ArrayUtils;

/**
 * The cursor state is only pos plus posList; the source sets are moved with absolute on each typed
 * read, so their own cursors end wherever the last read left them. Besides the JDBC reads, it
 * offers positional reads (getObject with a row or a position array) that leave this cursor
 * untouched.
 */
public class JoinResultSet implements ResultSetGetObjectByPos {
	/**
	 * Supplies the output column list for initColumnIndex, the aggregate and grouping checks for
	 * the empty-row case, and the metadata object.
	 */
	final SelectSqlInfo select;
	/**
	 * Slot k holds the source for subquery k in plan order, matching slot k of every posList
	 * array; when calc items exist, one more trailing slot holds the calc-item table built by
	 * createCalcItemData.
	 */
	private ResultSetGetObjectByPos[] srcRses;
	/**
	 * 0 means before the first row and posList.size()+1 means after the last; getters index
	 * posList.get(pos-1), so they need pos in 1..size.
	 */
	private int pos;// 当前行位置，从1开始
	/**
	 * Every array has length srcRses.length; element k is the 1-based row in srcRses[k] joined
	 * into this output row, and 0 means that source contributes no row (unmatched left join,
	 * skipped subquery, or calc slot not yet filled).
	 */
	private List<int[]> posList = null;// 存放当前行连接的底层结果集行信息

	/**
	 * The steps run in a fixed order: seed rows from the first source, join each later subquery,
	 * add an empty aggregate row if needed, sort, de-duplicate, build calc rows, then map columns.
	 * Mapping comes last because it reads the final srcRses, including any wrapped sources and the
	 * calc table. The datas map may be updated in place by addEmptyRow.
	 */
	public JoinResultSet(SelectSqlInfo select, QueryPlan queryPlan, Map<SubQuery, ResultSetGetObjectByPos> datas, List<Parameters> parametersList) throws SQLException {
		super();
		this.select = select;

		// 初始化底层结果集
		List<SubQuery> subQuerys = queryPlan.getQuerys().getSubQuerys();
		// Number of subqueries to join; srcRses may be one longer than this.
		int joinCount = subQuerys.size();

		// One extra slot at the end is reserved for the calc-item set when calc items, or calc
		// items before grouping, exist.
		// createCalcItemData fills it.
		int rsCount = joinCount;
		if (queryPlan.getQuerys().getCalcItems() != null || queryPlan.getQuerys().getCalcItemsBeforeGroup() != null) {
			rsCount = rsCount + 1;
		}

		// A subquery with no entry in datas leaves its slot null; initColumnIndex skips null
		// slots.
		srcRses = new ResultSetGetObjectByPos[rsCount];
		// Only the subquery slots are filled here; the calc slot stays null until
		// createCalcItemData runs.
		for (int i = 0; i < joinCount; i++) {
			srcRses[i] = datas.get(subQuerys.get(i));
		}

		// 从左表开始，左表的每行在结果集中都在，所以posList中先存各subQuery中的左表的行
		posList = new ArrayList<int[]>();
		// The first source is the driving table and must be present. With 3 rows and rsCount 3
		// this seeds [1,0,0], [2,0,0], [3,0,0].
		int len = ResultSetUtil.getRowCount(srcRses[0]);
		for (int p = 1; p <= len; p++) {// 游标位置从1开始
			int[] row = new int[rsCount];
			row[0] = p;
			posList.add(row);
		}
		
		// 处理有关联关系的查询
		List<RelationBetweenSubQuery> allRelations = queryPlan.getQuerys().getRelations();
		// 针对各查询处理
		for (int i = 1; i < joinCount; i++) {// 第一个表应该是主表
			// 被关系引用的左表和当前表，都应该先于当前表处理
			// 对于跟左表有关联的当前表
			SubQuery curSubQuery = subQuerys.get(i);
			// Subqueries hidden from the result or marked in-select are never joined; their slot
			// stays 0 in every row, so getters return null for them.
			if (queryPlan.isShowInResult(curSubQuery) && !curSubQuery.isInSelect()) {
				// SubQuery跟左表有关联时，处理SubQuery主键的，利用主键执行过滤
				List<RelationBetweenSubQuery> relations = new ArrayList<RelationBetweenSubQuery>();
				// 获取上层关联关系的左侧表在subQuerys中的位置序号
				int[] leftRsIndex = this.getLeftRsIndexes(subQuerys, curSubQuery, allRelations, relations);
				if (relations.size() != 0) {// 存在其左侧表
					// Only the first relation decides whether unmatched left rows are kept (left
					// join) or dropped.
					RelationBetweenSubQuery relation = relations.get(0);
					// 第i个subQeury左侧表在结果集中的列名
					String[] leftColumnNames = this.getLeftColumnNames(relations, curSubQuery);
					// 根据左侧表字段值将左表数据排序
					List<Integer> leftSortedRowIDs = this.sort(leftRsIndex, leftColumnNames, posList, queryPlan, datas, curSubQuery.getLeftJoinCondition());
					String[] rightColumnNames = this.getRightColumnNames(relations, curSubQuery);

					ResultSet rightRs = srcRses[i];
					// These are 1-based row numbers of the right source, fed straight to absolute
					// below.
					List<Integer> rightSortedRowIDs = ResultSetUtil.sort(rightRs, rightColumnNames);
					int leftPos = 0;
					int rightPos = 0;
					List<Integer> deletedRows = new ArrayList<Integer>();
					List<int[]> posAddList = new ArrayList<int[]>();
					Object[] leftValue;
					Object rightValue;
					int leftSameValueCount, rightSameValueCount;
					// Sort-merge join: both lists are ordered by the join key, so the loop
					// compares the current key runs and advances the smaller side by its run
					// length, or both when equal.
					while (leftPos < leftSortedRowIDs.size()) {
						if (rightPos < rightSortedRowIDs.size()) {
							// 取左表当前排序位置的值
							leftValue = getObjects(leftSortedRowIDs.get(leftPos), leftRsIndex, leftColumnNames, posList);
							// 计算从当前位置起，相同的值的个数
							leftSameValueCount = getSameValueCount(leftSortedRowIDs, leftPos, leftRsIndex, leftColumnNames, posList);

							// 把右表移动到当前位置，并取值
							rightRs.absolute(rightSortedRowIDs.get(rightPos));
							rightValue = ResultSetUtil.getObjects(rightRs, rightColumnNames);
							// 计算右表从当前位置起，值相同的个数
							rightSameValueCount = ResultSetUtil.getSameValueCount(rightRs, rightSortedRowIDs, rightPos, rightColumnNames);

							// Zero means the key runs match; negative means the left key is
							// smaller, positive means the right key is smaller.
							int compare = ResultSetUtil.compare(leftValue, rightValue);
							if (compare == 0) {// 关联上
								// 连接出多行
								if (leftSameValueCount > 1 && rightSameValueCount > 1) {
									// 1个关联n个左右都有重复的记录，关联出n*m个行
									for (int leftIndex = 0; leftIndex < leftSameValueCount; leftIndex++) {
										// 第一个通过放值关联点上
										posList.get(leftSortedRowIDs.get(leftPos + leftIndex))[i] = rightSortedRowIDs.get(rightPos);
										// Starts at 1 because the first right row of the run was
										// already written in place.
										for (int j = 1; j < rightSameValueCount; j++) {
											// 其他数据通过添加行的方式关联上
											int[] row = copyIntArray(posList.get(leftSortedRowIDs.get(leftPos + leftIndex)));
											row[i] = rightSortedRowIDs.get(rightPos + j);
											posAddList.add(row);
										}
									}
								} else {
									// Covers one-to-one and many-to-one: every left row of the run
									// points at the same single right row, so no rows are added.
									if (rightSameValueCount == 1) {// 左表数据重复，通过移动位置指向关联上的数据
										posList.get(leftSortedRowIDs.get(leftPos))[i] = rightSortedRowIDs.get(rightPos);
										for (int j = 1; j < leftSameValueCount; j++) {
											posList.get(leftSortedRowIDs.get(leftPos + j))[i] = rightSortedRowIDs.get(rightPos);
										}
									} else {// 添加行
										// A single left row with several matching right rows: the
										// first right row goes in place and each further one gets
										// a copied row; with right run 3 that yields 1 updated
										// plus 2 added rows.
										posList.get(leftSortedRowIDs.get(leftPos))[i] = rightSortedRowIDs.get(rightPos);
										for (int j = 1; j < rightSameValueCount; j++) {
											int[] row = copyIntArray(posList.get(leftSortedRowIDs.get(leftPos)));
											row[i] = rightSortedRowIDs.get(rightPos + j);
											posAddList.add(row);
										}
									}
								}
								// Both runs are consumed together since every pairing between them
								// has been produced.
								leftPos = leftPos + leftSameValueCount;
								rightPos = rightPos + rightSameValueCount;
							} else if (compare < 0) { // 没有关联上，左表的位置移动相同值的个数
								// Inner join drops the whole unmatched left run; a left join keeps
								// it with 0 in slot i, which the getters read as null.
								if (relation == null || !relation.isLeft()) {
									// 只有非left join时，左表没关联上的记录要被删除
									for (int j = leftPos; j < leftPos + leftSameValueCount; j++) {
										deletedRows.add(leftSortedRowIDs.get(j));
									}
								}
								leftPos = leftPos + leftSameValueCount;
							} else if (compare > 0) {
								// Right rows with a smaller key have no left partner and are
								// skipped; unmatched right rows never reach the output.
								rightPos = rightPos + rightSameValueCount;
							}
						} else { // 右表数据没有了
							// 左表数据没关联上
							if (relation == null || !relation.isLeft()) {
								// 只有非left join时，左表没关联上的记录要被删除
								for (int j = leftPos; j < leftSortedRowIDs.size(); j++) {
									// The right side is exhausted, so every remaining left row is
									// unmatched and, for an inner join, queued for deletion.
									deletedRows.add(leftSortedRowIDs.get(j));
								}
							}
							break;
						}
					}
					// Deletion waits until the merge ends because leftSortedRowIDs holds posList
					// indexes that removing entries mid-loop would shift.
					if (deletedRows.size() > 0) {
						this.deleteRows(deletedRows);
					}
					if (posAddList.size() > 0) {
						// Added rows are appended after deletion, so they never disturb the
						// indexes just removed; they are ordered by the final sort.
						this.addRows(posAddList);
					}
				} else {// 不存在其左侧的表

					// 删除无数据的行
					if (i == 1 && subQuerys.get(0).isSelect0() && ResultSetUtil.getRowCount(srcRses[1]) == 0) {
						posList.remove(0);
					} else {// 全关联
						fullJoin(i);
					}
				}
			}
		}
		
		// 当没有行时
		if (posList.size() == 0 && select.getFunctions() != null && (select.getGroupColumns() == null || select.getGroupColumns().size() == 0)) {
			// addEmptyRow may replace entries in srcRses and datas with wrapped sets.
			addEmptyRow(queryPlan, datas);
		}
        
		// 把关联行排成顺序
        posList.sort(new Comparator<int[]>() {
            public int compare(int[] o1, int[] o2) {
                for (int i = 0; i < o1.length; i++) {
                    if (o1[i] != o2[i]) {
                        // Positions are small non-negative ints, so the subtraction cannot
                        // overflow.
                        return o1[i] - o2[i];
                    }
                }
                return 0;
            }
        });
        
        // 处理 in 中有关联表时，重复字段去重
        processInValueDistinct(queryPlan, datas);
        // 创建计算项结果集
		this.createCalcItemData(queryPlan);

		// Starts before the first row, as a JDBC cursor does.
		pos = 0;
		try {
			// Called before initColumnIndex, which reads the select's column count, names and
			// table names.
			select.getFields(parametersList);
			// 初始化字段对应的结果集列名映射
			this.initColumnIndex(queryPlan, datas);
		} catch (Throwable e) {
			// Runtime exceptions pass through unchanged; checked exceptions and errors are wrapped
			// with a message about failing to map calculated fields.
			throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException("分库出错，计算字段对应出错。", e);
		}
	}
	
	// 对由其他子查询的值生成的子语句，按关联字段去重，相同值只保留第一次出现的行
    private void processInValueDistinct(QueryPlan queryPlan, Map<SubQuery, ResultSetGetObjectByPos> datas) throws SQLException {
        // Loop index doubles as the posList slot, since subquery order equals slot order.
        List<SubQuery> subQuerys = queryPlan.getQuerys().getSubQuerys();
        int subQuerySize = subQuerys.size();
        for (int posListIndex = 0; posListIndex < subQuerySize; posListIndex++) {
            SubQuery subQuery = subQuerys.get(posListIndex);
        	// 若子语句由其他子查询的值生成，则只需保留关联的第一条数据
            if (subQuery.inValuesForSubQuery != null) {
                // Collects this subquery's columns on every relation linking it with the subquery
                // its values came from, whichever side of the relation it is on.
                List<String> distinctFields = new ArrayList<>();
                for (RelationBetweenSubQuery relation : queryPlan.getQuerys().getRelations()) {
                    if (relation.getLeftSubQuery() == subQuery && relation.getRightSubQuery() == subQuery.inValuesForSubQuery) {
                        distinctFields.add(relation.getLeftColumn().getColumnName());
                    } else if (relation.getRightSubQuery() == subQuery && relation.getLeftSubQuery() == subQuery.inValuesForSubQuery) {
                        distinctFields.add(relation.getRightColumn().getColumnName());
                    }
                }
                // Reads the source directly by row number, independent of posList order.
                ResultSetGetObjectByPos data = datas.get(subQuery);
                int distinctFieldSize = distinctFields.size();
                int[] distinctColumnIndexes = new int[distinctFieldSize];
                for (int i = 0; i < distinctFieldSize; i++) {
                    distinctColumnIndexes[i] = data.findColumn(distinctFields.get(i));
                }
                // Keys are GroupValue objects, so duplicate detection relies on GroupValue's
                // equality; the value stored is the first row that kept the key.
                Map<GroupValue, Integer> rows = new HashMap<GroupValue, Integer>();
                List<Integer> deletedRows = new ArrayList<>();
                int rowCount = ResultSetUtil.getRowCount(data);
                // Source rows are visited in ascending order, so the earliest row still present in
                // posList claims each key.
                for (int rowIndex = 1; rowIndex <= rowCount; rowIndex++) {
                    GroupValue groupValue = new GroupValue(distinctFieldSize);
                    // 取出当前生成子语句的分组字段的值放入groupValue中
                    for (int i = 0; i < distinctFieldSize; i++) {
                        groupValue.values[i] = data.getObject(rowIndex, distinctColumnIndexes[i]);
                    }
                    // A repeated key removes every joined row built from this source row. If rows
                    // 1 and 3 share a key and row 1 is joined, entries pointing at row 3 are
                    // queued for deletion.
                    if (rows.containsKey(groupValue)) {// 若该分组值是第二次出现，则应删除对应的行
                        int posListSize = posList.size();
                        // Linear scan of posList for each duplicate row; cost grows with rows
                        // times joined entries.
                        for (int posListRowIndex = 0; posListRowIndex < posListSize; posListRowIndex++) {
                            if (posList.get(posListRowIndex)[posListIndex] == rowIndex) {
                                deletedRows.add(posListRowIndex);
                            }
                        }
                    } else {// 若为第一次出现，则需放入分组值集合；若该行已不在关联结果中，则不放入，由下一次出现作为第一次
                    	// A first occurrence only claims the key if some joined row uses it;
                    	// otherwise a later row with the same key can still claim it.
                    	int posListSize = posList.size();
                        for (int posListRowIndex = 0; posListRowIndex < posListSize; posListRowIndex++) {
                            if (posList.get(posListRowIndex)[posListIndex] == rowIndex) {
                                rows.put(groupValue, rowIndex);
                                break;
                            }
                        }
                    }
                }
                // Each entry holds one row number in this slot, so no index is queued twice, as
                // deleteRows requires.
                if (deletedRows.size() > 0) {
                    deleteRows(deletedRows);
                }
            }
        }
    }

	private void addEmptyRow(QueryPlan queryPlan, Map<SubQuery, ResultSetGetObjectByPos> datas) throws SQLException {
		// Sized for all slots; the calc slot stays 0 here and is set later by createCalcItemData.
		int[] row = new int[srcRses.length];
		int size = queryPlan.getQuerys().getSubQuerys().size();
		for(int i=0; i<size; i++) {
			// Each subquery source is wrapped so a row can be inserted, and the wrapper replaces
			// the source in both srcRses and datas so identity lookups in calcExpression still
			// find it.
			DataTableResultSet rs = DataTableResultSet.wrap(this.srcRses[i]);
			this.srcRses[i] = rs;
			SubQuery subQuery = queryPlan.getQuerys().getSubQuerys().get(i);
			// update datas 值
			datas.put(subQuery, rs);
			// The insert result plus one is stored as the 1-based position of the new row in this
			// source.
			int insertRow = rs.getDataTable().insert() + 1;
			row[i] = insertRow;
		}
		// posList was empty, so this becomes the single output row at index 0.
		this.posList.add(row);

		// A second pass is needed because calcExpression resolves columns through datas and
		// srcRses, which must all hold the wrapped sets first.
		for(int i=0; i<size; i++) {
			SubQuery subQuery = queryPlan.getQuerys().getSubQuerys().get(i);
			List<?> selectItems = subQuery.getPlainSelect().getSelectItems();
			DataTableResultSet rs = (DataTableResultSet) datas.get(subQuery);
			// The table's current position is taken as the row just inserted.
			int insertRow = rs.getDataTable().getPos();
			// Only as many columns as both the table and the select list have are filled; extra
			// columns keep their inserted contents.
			int size2 =  Math.min(rs.getDataTable().getMetaData().getColumnCount(), selectItems.size());
			for(int j=0; j<size2; j++) {
				// Each select item is cast to SelectExpressionItem, so other item kinds raise
				// ClassCastException.
				Expression exp = ((SelectExpressionItem)selectItems.get(j)).getExpression();
				// Evaluated against entry 0, the synthetic row; count(...) yields 0 and other
				// functions return their first non-null argument.
				rs.getDataTable().setObject(insertRow, j, this.calcExpression(0, queryPlan, datas, exp));
			}
		}
	}

	/**
	 * Cross join of all existing rows with every row of the source at rsIndex. With 2 existing
	 * rows and 3 right rows, both get right row 1 in place and 4 copies are appended, giving 6
	 * rows.
	 */
	private void fullJoin(int rsIndex) throws SQLException {
		// Captured before appending, so the new copies are not crossed again.
		int leftCount = this.posList.size();
		ResultSet right = srcRses[rsIndex];
		int rightCount = ResultSetUtil.getRowCount(right);
		// 只有右结果集有数据时，才进行全关联
		if (rightCount == 0) {
			// An empty right source leaves all rows in place with 0 in this slot instead of
			// emptying the result.
			return;
		}
		for (int leftPos = 0; leftPos < leftCount; leftPos++) {// 左侧已有表的所有游标
			// 右表第一行关联到当前左行
			posList.get(leftPos)[rsIndex] = 1;
			for (int rightPos = 2; rightPos <= rightCount; rightPos++) {
				int[] row = copyIntArray(posList.get(leftPos)); // 添加行
				row[rsIndex] = rightPos; // 其他右表行通过添加行关联当前左行
				posList.add(row);
			}
		}
	}

	// 取relations中与subQuery关联、且位于其前面的表在subQuerys中的序号列表
	private int[] getLeftRsIndexes(List<SubQuery> subQuerys, SubQuery subQuery, List<RelationBetweenSubQuery> allRelations, List<RelationBetweenSubQuery> relations) {
		// Built in step with relations; entry k is the subQuerys index of the other side of
		// relations.get(k).
		List<Integer> leftList = new ArrayList<Integer>();
		if (allRelations != null) {
			SubQuery leftSubQuery;
			// Only subqueries earlier than this one can already be present in posList, so later
			// ones are ignored here and handled on their own turn.
			int rightIndex = subQuerys.indexOf(subQuery);
			int leftIndex;
			RelationBetweenSubQuery relation;
			for (int i = 0; i < allRelations.size(); i++) {
				relation = allRelations.get(i);
				// A relation may list this subquery on either side; the opposite side counts as
				// the left input only if it is not in-select and comes earlier.
				if (subQuery == relation.getRightSubQuery()) {
					leftSubQuery = relation.getLeftSubQuery();
					if (!leftSubQuery.isInSelect()) {
						leftIndex = subQuerys.indexOf(leftSubQuery);
						if(leftIndex < rightIndex) {
							leftList.add(leftIndex);
							relations.add(relation);
						}
					}
				} else if (subQuery == relation.getLeftSubQuery()) {
					leftSubQuery = relation.getRightSubQuery();
					if (!leftSubQuery.isInSelect()) {
						leftIndex = subQuerys.indexOf(leftSubQuery);
						if(leftIndex < rightIndex) {
							leftList.add(leftIndex);
							relations.add(relation);
						}
					}

				}
			}
		}
		// Unboxes to int[] in the same order as relations.
		int[] result = ArrayUtils.toPrimitive(leftList.toArray(new Integer[leftList.size()]));
		return result;
	}

	// 取relations中右表为rightSubQuery的左表在底层结果集中的列名列表
	private String[] getLeftColumnNames(List<RelationBetweenSubQuery> relations, SubQuery rightSubQuery) {
		// One name per relation, in relations order, matching leftRsIndex positions for getObjects
		// and sort.
		List<String> colList = new ArrayList<String>();
		RelationBetweenSubQuery relation;
		for (int i = 0; i < relations.size(); i++) {
			relation = relations.get(i);
			// True when rightSubQuery is the relation's right side, making the relation's left
			// side the input already joined.
			boolean leftIsInRelationLeft = relation.getRightSubQuery() == rightSubQuery;
			SelectExpressionItem selectItem = leftIsInRelationLeft ? relation.getLeftSelectItem() : relation.getRightSelectItem();

			SubQuery subQuery = leftIsInRelationLeft ? relation.getLeftSubQuery() : relation.getRightSubQuery();
			HashMapIgnoreCase<String> fieldsChangeAlias = subQuery.getFieldsChangeAlias();
			Column column = leftIsInRelationLeft ? relation.getLeftColumn() : relation.getRightColumn();
			// A renamed column wins over the select item's result name; if fieldsChangeAlias maps
			// t.id to id_1, the source is read by id_1.
			String columnName = fieldsChangeAlias != null && fieldsChangeAlias.containsKey(column.getWholeColumnName()) ? fieldsChangeAlias.get(column.getWholeColumnName()) : selectItem.getColumnNameInResultSet();
			colList.add(columnName);
		}
		String[] result = new String[colList.size()];
		colList.toArray(result);
		return result;
	}

	// 取relations中rightSubQuery一侧在底层结果集中的列名列表
	private String[] getRightColumnNames(List<RelationBetweenSubQuery> relations, SubQuery rightSubQuery) {
		// Mirror of getLeftColumnNames, picking rightSubQuery's own side of each relation, in the
		// same order so keys line up pairwise.
		List<String> colList = new ArrayList<String>();
		RelationBetweenSubQuery relation;
		for (int i = 0; i < relations.size(); i++) {
			relation = relations.get(i);
			// Same test as on the left side: true means rightSubQuery sits on the relation's
			// right, so its right select item and column are used.
			boolean leftIsInRelationLeft = relation.getRightSubQuery() == rightSubQuery;
			SelectExpressionItem selectItem = leftIsInRelationLeft ? relation.getRightSelectItem() : relation.getLeftSelectItem();
			SubQuery subQuery = leftIsInRelationLeft ? relation.getRightSubQuery() : relation.getLeftSubQuery();
			HashMapIgnoreCase<String> fieldsChangeAlias = subQuery.getFieldsChangeAlias();
			Column column = leftIsInRelationLeft ? relation.getRightColumn() : relation.getLeftColumn();
			// Same alias override as on the left side, so both key halves are read by the names
			// actually present in their sources.
			String columnName = fieldsChangeAlias != null && fieldsChangeAlias.containsKey(column.getWholeColumnName()) ? fieldsChangeAlias.get(column.getWholeColumnName()) : selectItem.getColumnNameInResultSet();
			colList.add(columnName);
		}
		String[] result = new String[colList.size()];
		colList.toArray(result);
		return result;
	}

	// 按条件过滤后，根据srcRsIndex的结果集对各行排序，返回各行的序号
	private List<Integer> sort(final int[] srcRsIndex, final String[] columnNames, final List<int[]> subLeftPosList, final QueryPlan queryPlan, final Map<SubQuery, ResultSetGetObjectByPos> datas, final Expression condition) throws SQLException {
		// Holds 0-based indexes into subLeftPosList, not row numbers of any source.
		List<Integer> result = new ArrayList<Integer>();
		for (int p = 0, len = subLeftPosList.size(); p < len; p++) {
			// calcExpression reads this.posList at index p; the constructor passes posList itself,
			// so both refer to the same entry.
			if (condition == null || (Boolean) this.calcExpression(p, queryPlan, datas, condition)) {
				result.add(p);
			}
		}
		final int count = srcRsIndex.length;
		// Compares two entries key by key, in relation order, returning the first non-zero result.
		result.sort(new Comparator<Integer>() {
			public int compare(Integer o1, Integer o2) {
				try {
					int compare = 0;
					for (int i = 0; i < count; i++) {
						ResultSet rs = srcRses[srcRsIndex[i]];
						// A source with no rows contributes no key part and is skipped.
						if (ResultSetUtil.getRowCount(rs) > 0) {
							String columnName = columnNames[i];
							Object value1;
							Object value2;
							// An unjoined slot (0) or a failed move gives null for that key part
							// instead of a stale value.
							boolean hasRow = rs.absolute(subLeftPosList.get(o1)[srcRsIndex[i]]);
							if (hasRow) {
								value1 = rs.getObject(columnName);
							} else {
								value1 = null;
							}
							hasRow = rs.absolute(subLeftPosList.get(o2)[srcRsIndex[i]]);
							if (hasRow) {
								value2 = rs.getObject(columnName);
							} else {
								value2 = null;
							}
							compare = ResultSetUtil.compare(value1, value2);
							if (compare != 0) {
								return compare;
							}
						}
					}
					return compare;
				} catch (SQLException e) {
					// Comparator cannot throw checked exceptions, so SQLException is wrapped
					// unchecked.
					throw new RuntimeException("分库错误，排序出错。", e);
				}
			}
		});
		return result;
	}

	// 读取各底层结果集，返回由其各结果的值组成的数组
	private Object[] getObjects(int posIndex, int[] srcRsIndex, String[] columnNames, List<int[]> posLeftList) throws SQLException {
		// Builds the composite join key for one entry, one value per left source, in the same
		// order as columnNames.
		int count = srcRsIndex.length;
		Object[] result = new Object[count];
		for (int i = 0; i < count; i++) {
			ResultSet rs = srcRses[srcRsIndex[i]];
			String columnName = columnNames[i];
			int pos = posLeftList.get(posIndex)[srcRsIndex[i]];
			// Slot 0 means no joined row; null is used without moving the source.
			if (pos > 0) {
				rs.absolute(pos);
				result[i] = rs.getObject(columnName);
			} else {
				result[i] = null;
			}
		}
		return result;
	}

	// 取值相同的行数，sortIndex为当前行在sortedRowIDs中的位置
	private int getSameValueCount(List<Integer> sortedRowIDs, int sortIndex, int[] srcRsIndex, String[] columnNames, List<int[]> posLeftList) throws SQLException {
		// Scans to the end of the list on every call; on sorted input all matches are contiguous,
		// so the total equals the run length. For keys [5,5,7] at index 0 the result is 2.
		Object[] value = this.getObjects(sortedRowIDs.get(sortIndex), srcRsIndex, columnNames, posLeftList);
		int result = 1;
		while (sortIndex < sortedRowIDs.size() - 1) {
			sortIndex++;
			Object[] value1 = this.getObjects(sortedRowIDs.get(sortIndex), srcRsIndex, columnNames, posLeftList);
			if (ResultSetUtil.compare(value, value1) == 0) {
				result++;
			}
		}
		return result;
	}

	// 删除行，rowIDs中对应行序号降序排
	private void deleteRows(List<Integer> rowIDs) {
		// Removing from the highest index down keeps lower indexes valid; removing [1,3] ascending
		// would hit original index 4 for the second removal.
		rowIDs.sort(new Comparator<Integer>() {
			public int compare(Integer o1, Integer o2) {
				return o2.compareTo(o1);
			}
		});
		for (Integer rowID : rowIDs) {
			// intValue selects List.remove(int) by position rather than remove(Object).
			posList.remove(rowID.intValue());
		}

	}

	// 添加行
	private void addRows(List<int[]> addPosList) {
		// Null or empty input is a no-op; entries are appended as-is, and callers pass fresh
		// copies.
		if (addPosList == null || addPosList.size() == 0) {
			return;
		}
		for (int i = 0; i < addPosList.size(); i++) {
			posList.add(addPosList.get(i));
		}
	}

	/**
	 * An independent copy, so setting one slot of the new row leaves the original row unchanged.
	 */
	private int[] copyIntArray(int[] intArray) {
		int count = intArray.length;
		int[] result = new int[count];
		for (int i = 0; i < count; i++) {
			result[i] = intArray[i];
		}
		return result;

	}

	/**
	 * Builds a table whose columns are the pre-group calc items followed by the other calc items,
	 * with one empty row per joined row, linked through the last posList slot.
	 */
	private void createCalcItemData(QueryPlan queryPlan) throws SQLException {
		SubQuerys subSelects = queryPlan.getQuerys();

		List<SelectExpressionItem> calcItemsbeforeGroup = subSelects.getCalcItemsBeforeGroup();
		List<SelectExpressionItem> calcItems = subSelects.getCalcItems();
		// Same condition the constructor used to reserve the extra slot, so the slot exists
		// exactly when this continues.
		if (calcItems == null && calcItemsbeforeGroup == null) {
			return;
		}
		DataTable dt = new DataTable();
		int size = calcItemsbeforeGroup != null?calcItemsbeforeGroup.size():0;
		for (int i = 0; i < size; i++) {
			SelectExpressionItem calcItem = calcItemsbeforeGroup.get(i);
			// Column name comes from the item alias and its type from the parent select's typing
			// of the expression.
			dt.addColumn(new ColumnInfo(calcItem.getAlias(),
					subSelects.getParentSelectSqlInfo().getCalcItemDataType(calcItem.getExpression())));
		}
		int size1 = calcItems != null?calcItems.size():0;
		for (int i = 0; i < size1; i++) {
			SelectExpressionItem calcItem = calcItems.get(i);
			dt.addColumn(new ColumnInfo(calcItem.getAlias(),
					subSelects.getParentSelectSqlInfo().getCalcItemDataType(calcItem.getExpression())));
		}
		int len = posList.size();
		for (int posIndex = 0; posIndex < len; posIndex++) {
			// Row k of the table is appended for posList entry k, and its 1-based number goes in
			// the last slot.
			dt.append();
			//具体的计算项目写入在调用中进行。
			posList.get(posIndex)[srcRses.length-1] = dt.getPos() + 1;
		}
		// Installed last, so it is present when initColumnIndex maps the calc columns.
		srcRses[srcRses.length - 1] = new DataTableResultSet(dt, null);
	}

	/**
	 * Evaluates a parsed expression against posList entry posIndex, pulling column values from the
	 * joined source rows; nulls propagate from unjoined slots, empty sources and unknown columns.
	 */
	private Object calcExpression(int posIndex, QueryPlan queryPlan, Map<SubQuery, ResultSetGetObjectByPos> datas, Expression exp) throws SQLException {
		if (exp == null) {
			return null;
		}
		if (exp instanceof LongValue) {
			// Integer literals become Integer and decimals BigDecimal, via their text form.
			return TypeConvertor.toInteger(exp.toString());
		} else if (exp instanceof DoubleValue) {
			return TypeConvertor.toBigDecimal(exp.toString());
		} else if (exp instanceof StringValue) {
			return ((StringValue) exp).getValue();
		} else if(exp instanceof DateValue) {
			return TypeConvertor.toDate(exp.toString());
		} else if (exp instanceof Column) {
			Column column = (Column) exp;
			SubQuerys subQuerys = queryPlan.getQuerys();
			// Finds which subquery owns the column; a column with no owner evaluates to null.
			SubQuery subQuery = subQuerys.getSubSelectByColumnCalc(column);
			if (subQuery == null) {
				return null;
			}
			ResultSet rs = datas.get(subQuery);
			if (ResultSetUtil.getRowCount(rs) == 0) {
				return null;
			}
			// Looked up by identity, so the datas entry must be the very object held in srcRses;
			// addEmptyRow keeps both in sync when it wraps sources.
			int rsIndex = ArrayUtils.indexOf(srcRses, rs);
			int rsPos = posList.get(posIndex)[rsIndex];
			// 0 in the slot means this entry has no row from that source.
			if (rsPos < 1) {
				return null;
			}
			rs.absolute(rsPos);
			String rsColName = column.getColumnName();
			// Renamed columns are read by their alias in the source, as in getLeftColumnNames.
			if (subQuery.getFieldsChangeAlias() != null && subQuery.getFieldsChangeAlias().containsKey(column.getWholeColumnName())) {
				rsColName = subQuery.getFieldsChangeAlias().get(column.getWholeColumnName());
			}
			return rs.getObject(rsColName);
		} else if (exp instanceof Parenthesis) {
			return this.calcExpression(posIndex, queryPlan, datas, ((Parenthesis) exp).getExpression());
		} else if (exp instanceof BinaryExpression) {
			// Both sides are always evaluated, including for AND and OR, before the operator is
			// applied.
			Object leftValue = this.calcExpression(posIndex, queryPlan, datas, ((BinaryExpression) exp).getLeftExpression());
			Object rightValue = this.calcExpression(posIndex, queryPlan, datas, ((BinaryExpression) exp).getRightExpression());
			if (exp instanceof Addition) {
				return CalcUtil.addition(leftValue, rightValue);
			} else if (exp instanceof Subtraction) {
				return CalcUtil.subtraction(leftValue, rightValue);
			} else if (exp instanceof Multiplication) {
				return CalcUtil.multiplication(leftValue, rightValue);
			} else if (exp instanceof Division) {
				return CalcUtil.division(leftValue, rightValue);
			} else if (exp instanceof Modulo) {
				return CalcUtil.modulo(leftValue, rightValue);
			} else if (exp instanceof EqualsTo) {
				return CalcUtil.equalsTo(leftValue, rightValue);
			} else if (exp instanceof NotEqualsTo) {
				return CalcUtil.notEqualsTo(leftValue, rightValue);
			} else if (exp instanceof GreaterThan) {
				return CalcUtil.greaterThan(leftValue, rightValue);
			} else if (exp instanceof GreaterThanEquals) {
				return CalcUtil.greaterThanEquals(leftValue, rightValue);
			} else if (exp instanceof MinorThan) {
				return CalcUtil.minorThan(leftValue, rightValue);
			} else if (exp instanceof MinorThanEquals) {
				return CalcUtil.minorThanEquals(leftValue, rightValue);
			} else if (exp instanceof AndExpression) {
				// Operands are converted to booleans; the result is a Boolean usable by sort's
				// condition check.
				if (TypeConvertor.toBoolean(leftValue) && TypeConvertor.toBoolean(rightValue)) {
					return true;
				} else {
					return false;
				}
			} else if (exp instanceof OrExpression) {
				if (TypeConvertor.toBoolean(leftValue) || TypeConvertor.toBoolean(rightValue)) {
					return true;
				} else {
					return false;
				}
			}
		} else if (exp instanceof CaseExpression) {
			// Each WhenClause returns its THEN value or null; the first non-null value wins, so a
			// matching branch whose THEN is null falls through to later branches and then ELSE.
			List<?> whenClauses = ((CaseExpression) exp).getWhenClauses();
			Object whenResult;
			for (Object tmp : whenClauses) {
				whenResult = this.calcExpression(posIndex, queryPlan, datas, (Expression) tmp);
				if (whenResult != null) {
					return whenResult;
				}
			}
			return this.calcExpression(posIndex, queryPlan, datas, ((CaseExpression) exp).getElseExpression());
		} else if (exp instanceof WhenClause) {
			Object when = this.calcExpression(posIndex, queryPlan, datas, ((WhenClause) exp).getWhenExpression());
			if (TypeConvertor.toBoolean(when)) {
				return this.calcExpression(posIndex, queryPlan, datas, ((WhenClause) exp).getThenExpression());
			} else {
				return null;
			}
		} else if (exp instanceof Function) {
			// count(...) gives 0 without reading its arguments, which suits the empty aggregate
			// row.
			if(((Function)exp).getName().equalsIgnoreCase("count")) {
				return 0;
			}
			List<?> expList = ((Function)exp).getParameters().getExpressions();
			Object whenResult;
			// CONCAT yields null as soon as any argument is null; otherwise it joins the
			// arguments' string forms.
			if(((Function)exp).getName().equalsIgnoreCase("CONCAT")) {
				StringBuilder stringBuilder = new StringBuilder();
				for (Object tmp : expList) {
					whenResult = this.calcExpression(posIndex, queryPlan, datas, (Expression) tmp);
					if (whenResult == null) {
						return null;
					}
					stringBuilder.append(whenResult.toString());
				}
				return stringBuilder.toString();
			}
			// Any other function returns its first non-null argument, or null if all are null.
			for (Object tmp : expList) {
				whenResult = this.calcExpression(posIndex, queryPlan, datas, (Expression) tmp);
				if (whenResult != null) {
					return whenResult;
				}
			}
			return null;
		} else if (exp instanceof IsNullExpression) {
			// True when the operand evaluates to null, false otherwise.
			Object isnull = this.calcExpression(posIndex, queryPlan, datas, ((IsNullExpression) exp).getLeftExpression());
			if (isnull == null) {
				return true;
			} else {
				return false;
			}
		} else if (exp instanceof InExpression) {
			Object leftValue = calcExpression(posIndex, queryPlan, datas, ((InExpression) exp).getLeftExpression());
			ItemsList itemsList = ((InExpression) exp).getItemsList();
			// Each listed value is compared for equality; the first match returns true, or false
			// for NOT IN, and no match returns the opposite.
			if (itemsList instanceof ExpressionList) {
				List<?> values = ((ExpressionList) itemsList).getExpressions();

				for (int i = 0; i < values.size(); i++) {
					if ((Boolean) CalcUtil.equalsTo(leftValue, calcExpression(posIndex, queryPlan, datas, (Expression) values.get(i)))) {
						return !((InExpression) exp).isNot();
					}
				}
				return ((InExpression) exp).isNot();
			}
			// Non-list item sources, such as a subselect, are not evaluated and give false.
			return false;
		}
		// Every other expression type is rejected with an unchecked exception.
		throw new RuntimeException("分库分表，未支持的计算表达式，" + exp + "。");
	}

	// 以下操作每个“列名”取第一次出现的结果集所读列号，包括SubQuerys和附加的计算项所对应的结果集
	HashMapIgnoreCase<RsIndexColumnIndex> columnNameToRsIndex = null; // 索引为字段名或别名，值为数据所在结果集序号和列号
	/**
	 * Position in this list is the column index exposed to callers; a column's index is found by
	 * locating its mapping object here.
	 */
	List<RsIndexColumnIndex> columnIndexToRsIndex = null; // 索引为字段索引，值为数据所在结果集序号和列号

	private void initColumnIndex(QueryPlan queryPlan, Map<SubQuery, ResultSetGetObjectByPos> datas) throws Throwable {

		// First pass maps the select's columns in order to indexes 1..n; second pass appends the
		// remaining source columns.
		columnNameToRsIndex = new HashMapIgnoreCase<RsIndexColumnIndex>();
		columnIndexToRsIndex = new ArrayList<RsIndexColumnIndex>();
		columnIndexToRsIndex.add(null); // 索引为0的永远为空，如果刚好下标也为0，就找不到在哪里了
		int len = select.getColumnCount();
		for (int i = 0; i < len; i++) {
			String columnName = select.getColumnNameInResultSet(i);
			String tableName = select.getColumnTableName(i);
			int rsIndex;
			// A qualified column is located by table and column name; an unqualified one by alias.
			if (tableName != null) {
				rsIndex = queryPlan.getQueryIndexByTableName(tableName, columnName);
			} else {
				// 计算字段有可能为calc1
				rsIndex = queryPlan.getQueryIndexByAliasName(columnName);
				if(rsIndex == -1) {
					// An alias no subquery owns, such as a generated calc name, is taken from the
					// last slot, where the calc table sits.
					rsIndex = this.srcRses.length - 1;
				}
			}
			if (rsIndex == -1) {
				throw new RuntimeException("分库出错，字段" + (tableName != null ? tableName + "." : "") + columnName + "定位数据集错误。");
			}
			// findColumn returning 0 means the source has no such column.
			int columnIndex = srcRses[rsIndex].findColumn(columnName);
			if (columnIndex == 0) {
				throw new RuntimeException("分库出错，字段" + (tableName != null ? tableName + "." : "") + columnName + "定位字段错误。");
			}
			RsIndexColumnIndex rsIndexColumnIndex = new RsIndexColumnIndex(rsIndex, columnIndex);
			// Two select columns with the same name (ignoring case) cannot both be addressed by
			// label, so construction fails.
			if (columnNameToRsIndex.containsKey(columnName)) {// 相同的列名不允许重复
				throw new RuntimeException("列名" + (select.getColumnTableName(i) == null ? "" : select.getColumnTableName(i) + ".") + columnName + "已存在,不能重复添加");
			}
			columnNameToRsIndex.put(columnName, rsIndexColumnIndex);
			columnIndexToRsIndex.add(rsIndexColumnIndex);
		}

		// Columns not in the select list stay reachable by label, numbered after the select
		// columns; on a name clash the earlier source wins. If sources 0 and 2 both have id and
		// the select does not, id maps to source 0.
		int size = srcRses.length;
		for (int i = 0; i < size; i++) {
			ResultSetGetObjectByPos rs = srcRses[i];
			// A slot is null when datas lacked its subquery or no calc table was built.
			if (rs == null) { // 可能为空
				continue;
			}
			ResultSetMetaData rsMetaData = rs.getMetaData();
			int columnSize = rsMetaData.getColumnCount();
			for (int j = 1; j <= columnSize; j++) {
				String columnName = rsMetaData.getColumnLabel(j);
				if (!columnNameToRsIndex.containsKey(columnName)) {
					RsIndexColumnIndex rsIndexColumnIndex = new RsIndexColumnIndex(i, j);
					columnNameToRsIndex.put(columnName, rsIndexColumnIndex);
					columnIndexToRsIndex.add(rsIndexColumnIndex);
				}
			}
		}
		return;
	}

	// 以下各方法调对应的各底层结果集的组合结果

	@Override
	public boolean absolute(int row) throws SQLException {
		// pos is stored even when out of range, so a later next() or previous() continues from it;
		// source cursors are only moved by reads.
		this.pos = row;
		if (row <= 0) {
			return false;
		} else {
			if (row > this.posList.size()) {
				return false;
			} else {
				return true;
			}
		}
	}

	@Override
	public void afterLast() throws SQLException {
		// One past the last row, matching the test in isAfterLast.
		this.pos = this.posList.size() + 1;
	}

	@Override
	public void beforeFirst() throws SQLException {
		// Position 0, matching the test in isBeforeFirst.
		this.pos = 0;
	}

	@Override
	public void cancelRowUpdates() throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void clearWarnings() throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void close() throws SQLException {
		// Closes every source, including the calc table, then drops all joined rows, so
		// getRowCount returns 0 afterwards.
		for (ResultSet rs : srcRses) {
			if (rs != null) {
				rs.close();
			}
		}
		this.posList.clear();

	}

	@Override
	public void deleteRow() throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public int findColumn(String columnLabel) throws SQLException {
		// 找不到时返回0
		return this.columnIndexToRsIndex.indexOf(this.columnNameToRsIndex.get(columnLabel));
	}

	@Override
	public boolean first() throws SQLException {
		int rowCount = this.posList.size();
		// An empty result leaves the cursor before the first row.
		if (rowCount == 0) {
			this.pos = 0;
			return false;
		} else {
			return absolute(1);
		}
	}

	@Override
	public Array getArray(int columnIndex) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public Array getArray(String columnLabel) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public InputStream getAsciiStream(int columnIndex) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public InputStream getAsciiStream(String columnLabel) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
		// Pattern shared by the typed getters: record the mapping for wasNull, return null for an
		// empty source or an unjoined slot, otherwise move the source to the joined row and read
		// by the source's own column index.
		RsIndexColumnIndex rsIndexColumnIndex = this.columnIndexToRsIndex.get(columnIndex);
		this.lastRead = rsIndexColumnIndex;
		ResultSet rs = srcRses[rsIndexColumnIndex.rsIndex];
		if(ResultSetUtil.getRowCount(rs) == 0) { //新增的一行资源集也为空
			return null;
		} else {
			//没有关联上，肯定为空的
			if(posList.get(pos-1)[rsIndexColumnIndex.rsIndex] == 0) {
				return null;
			}
			rs.absolute(posList.get(pos-1)[rsIndexColumnIndex.rsIndex]);
			return rs.getBigDecimal(rsIndexColumnIndex.columnIndex);
		}
	}

	@Deprecated
	@Override
	public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException {
		// Same lookup as getBigDecimal(int), passing the scale on to the source.
		RsIndexColumnIndex rsIndexColumnIndex = this.columnIndexToRsIndex.get(columnIndex);
		this.lastRead = rsIndexColumnIndex;
		ResultSet rs = srcRses[rsIndexColumnIndex.rsIndex];
		if(ResultSetUtil.getRowCount(rs) == 0) { //新增的一行资源集也为空
			return null;
		} else {
			//没有关联上，肯定为空的
			if(posList.get(pos-1)[rsIndexColumnIndex.rsIndex] == 0) {
				return null;
			}
			rs.absolute(posList.get(pos-1)[rsIndexColumnIndex.rsIndex]);
			return rs.getBigDecimal(rsIndexColumnIndex.columnIndex, scale);
		}
	}

	@Override
	public BigDecimal getBigDecimal(String columnLabel) throws SQLException {
		// Label lookup goes through the case-insensitive map, then reads by source column index.
		RsIndexColumnIndex rsIndexColumnIndex = this.columnNameToRsIndex.get(columnLabel);
		this.lastRead = rsIndexColumnIndex;
		ResultSet rs = srcRses[rsIndexColumnIndex.rsIndex];
		if(ResultSetUtil.getRowCount(rs) == 0) { //新增的一行资源集也为空
			return null;
		} else {
			//没有关联上，肯定为空的
			if(posList.get(pos-1)[rsIndexColumnIndex.rsIndex] == 0) {
				return null;
			}
			rs.absolute(posList.get(pos-1)[rsIndexColumnIndex.rsIndex]);
			return rs.getBigDecimal(rsIndexColumnIndex.columnIndex);
		}
	}

	@Deprecated
	@Override
	public BigDecimal getBigDecimal(String columnLabel, int scale) throws SQLException {
		RsIndexColumnIndex rsIndexColumnIndex = this.columnNameToRsIndex.get(columnLabel);
		this.lastRead = rsIndexColumnIndex;
		ResultSet rs = srcRses[rsIndexColumnIndex.rsIndex];
		if(ResultSetUtil.getRowCount(rs) == 0) { //新增的一行资源集也为空
			return null;
		} else {
			//没有关联上，肯定为空的
			if(posList.get(pos-1)[rsIndexColumnIndex.rsIndex] == 0) {
				return null;
			}
			rs.absolute(posList.get(pos-1)[rsIndexColumnIndex.rsIndex]);
			return rs.getBigDecimal(rsIndexColumnIndex.columnIndex, scale);
		}
	}

	@Override
	public InputStream getBinaryStream(int columnIndex) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public InputStream getBinaryStream(String columnLabel) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public Blob getBlob(int columnIndex) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public Blob getBlob(String columnLabel) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public boolean getBoolean(int columnIndex) throws SQLException {
		// An empty source or unjoined slot returns false; wasNull reports true in both cases,
		// telling it apart from a stored false.
		RsIndexColumnIndex rsIndexColumnIndex = this.columnIndexToRsIndex.get(columnIndex);
		this.lastRead = rsIndexColumnIndex;
		ResultSet rs = srcRses[rsIndexColumnIndex.rsIndex];
		if(ResultSetUtil.getRowCount(rs) == 0) { //新增的一行资源集也为空
			return false;
		} else {
			//没有关联上，肯定为空的
			if(posList.get(pos-1)[rsIndexColumnIndex.rsIndex] == 0) {
				return false;
			}
			rs.absolute(posList.get(pos-1)[rsIndexColumnIndex.rsIndex]);
			return rs.getBoolean(rsIndexColumnIndex.columnIndex);
		}
	}

	@Override
	public boolean getBoolean(String columnLabel) throws SQLException {
		RsIndexColumnIndex rsIndexColumnIndex = this.columnNameToRsIndex.get(columnLabel);
		this.lastRead = rsIndexColumnIndex;
		ResultSet rs = srcRses[rsIndexColumnIndex.rsIndex];
		if(ResultSetUtil.getRowCount(rs) == 0) { //新增的一行资源集也为空
			return false;
		} else {
			//没有关联上，肯定为空的
			if(posList.get(pos-1)[rsIndexColumnIndex.rsIndex] == 0) {
				return false;
			}
			rs.absolute(posList.get(pos-1)[rsIndexColumnIndex.rsIndex]);
			return rs.getBoolean(rsIndexColumnIndex.columnIndex);
		}
	}

	@Override
	public byte getByte(int columnIndex) throws SQLException {
		// Missing values read as 0; wasNull tells them apart from a stored zero.
		RsIndexColumnIndex rsIndexColumnIndex = this.columnIndexToRsIndex.get(columnIndex);
		this.lastRead = rsIndexColumnIndex;
		ResultSet rs = srcRses[rsIndexColumnIndex.rsIndex];
		if(ResultSetUtil.getRowCount(rs) == 0) { //新增的一行资源集也为空
			return 0;
		} else {
			//没有关联上，肯定为空的
			if(posList.get(pos-1)[rsIndexColumnIndex.rsIndex] == 0) {
				return 0;
			}
			rs.absolute(posList.get(pos-1)[rsIndexColumnIndex.rsIndex]);
			return rs.getByte(rsIndexColumnIndex.columnIndex);
		}
	}

	@Override
	public byte getByte(String columnLabel) throws SQLException {
		RsIndexColumnIndex rsIndexColumnIndex = this.columnNameToRsIndex.get(columnLabel);
		this.lastRead = rsIndexColumnIndex;
		ResultSet rs = srcRses[rsIndexColumnIndex.rsIndex];
		if(ResultSetUtil.getRowCount(rs) == 0) { //新增的一行资源集也为空
			return 0;
		} else {
			//没有关联上，肯定为空的
			if(posList.get(pos-1)[rsIndexColumnIndex.rsIndex] == 0) {
				return 0;
			}
			rs.absolute(posList.get(pos-1)[rsIndexColumnIndex.rsIndex]);
			return rs.getByte(rsIndexColumnIndex.columnIndex);
		}
	}

	@Override
	public byte[] getBytes(int columnIndex) throws SQLException {
		// Bytes come from the joined source row; a missing value is null.
		RsIndexColumnIndex rsIndexColumnIndex = this.columnIndexToRsIndex.get(columnIndex);
		this.lastRead = rsIndexColumnIndex;
		ResultSet rs = srcRses[rsIndexColumnIndex.rsIndex];
		if(ResultSetUtil.getRowCount(rs) == 0) { //新增的一行资源集也为空
			return null;
		} else {
			//没有关联上，肯定为空的
			if(posList.get(pos-1)[rsIndexColumnIndex.rsIndex] == 0) {
				return null;
			}
			rs.absolute(posList.get(pos-1)[rsIndexColumnIndex.rsIndex]);
			return rs.getBytes(rsIndexColumnIndex.columnIndex);
		}
	}

	@Override
	public byte[] getBytes(String columnLabel) throws SQLException {
		RsIndexColumnIndex rsIndexColumnIndex = this.columnNameToRsIndex.get(columnLabel);
		this.lastRead = rsIndexColumnIndex;
		ResultSet rs = srcRses[rsIndexColumnIndex.rsIndex];
		if(ResultSetUtil.getRowCount(rs) == 0) { //新增的一行资源集也为空
			return null;
		} else {
			//没有关联上，肯定为空的
			if(posList.get(pos-1)[rsIndexColumnIndex.rsIndex] == 0) {
				return null;
			}
			rs.absolute(posList.get(pos-1)[rsIndexColumnIndex.rsIndex]);
			return rs.getBytes(rsIndexColumnIndex.columnIndex);
		}
	}

	@Override
	public Reader getCharacterStream(int columnIndex) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public Reader getCharacterStream(String columnLabel) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public Clob getClob(int columnIndex) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public Clob getClob(String columnLabel) throws SQLException {
		throw new NotImplemented();
	}

	/**
	 * Concurrency, cursor name, fetch settings, holdability and type are not reported; callers
	 * probing them get NotImplemented.
	 */
	@Override
	public int getConcurrency() throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public String getCursorName() throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public Date getDate(int columnIndex) throws SQLException {
		RsIndexColumnIndex rsIndexColumnIndex = this.columnIndexToRsIndex.get(columnIndex);
		this.lastRead = rsIndexColumnIndex;
		ResultSet rs = srcRses[rsIndexColumnIndex.rsIndex];
		if(ResultSetUtil.getRowCount(rs) == 0) { //新增的一行资源集也为空
			return null;
		} else {
			//没有关联上，肯定为空的
			if(posList.get(pos-1)[rsIndexColumnIndex.rsIndex] == 0) {
				return null;
			}
			rs.absolute(posList.get(pos-1)[rsIndexColumnIndex.rsIndex]);
			return rs.getDate(rsIndexColumnIndex.columnIndex);
		}
	}

	@Override
	public Date getDate(int columnIndex, Calendar cal) throws SQLException {
		// The calendar is passed through to the source unchanged.
		RsIndexColumnIndex rsIndexColumnIndex = this.columnIndexToRsIndex.get(columnIndex);
		this.lastRead = rsIndexColumnIndex;
		ResultSet rs = srcRses[rsIndexColumnIndex.rsIndex];
		if(ResultSetUtil.getRowCount(rs) == 0) { //新增的一行资源集也为空
			return null;
		} else {
			//没有关联上，肯定为空的
			if(posList.get(pos-1)[rsIndexColumnIndex.rsIndex] == 0) {
				return null;
			}
			rs.absolute(posList.get(pos-1)[rsIndexColumnIndex.rsIndex]);
			return rs.getDate(rsIndexColumnIndex.columnIndex, cal);
		}
	}

	@Override
	public Date getDate(String columnLabel) throws SQLException {
		RsIndexColumnIndex rsIndexColumnIndex = this.columnNameToRsIndex.get(columnLabel);
		this.lastRead = rsIndexColumnIndex;
		ResultSet rs = srcRses[rsIndexColumnIndex.rsIndex];
		if(ResultSetUtil.getRowCount(rs) == 0) { //新增的一行资源集也为空
			return null;
		} else {
			//没有关联上，肯定为空的
			if(posList.get(pos-1)[rsIndexColumnIndex.rsIndex] == 0) {
				return null;
			}
			rs.absolute(posList.get(pos-1)[rsIndexColumnIndex.rsIndex]);
			return rs.getDate(rsIndexColumnIndex.columnIndex);
		}
	}

	@Override
	public Date getDate(String columnLabel, Calendar cal) throws SQLException {
		RsIndexColumnIndex rsIndexColumnIndex = this.columnNameToRsIndex.get(columnLabel);
		this.lastRead = rsIndexColumnIndex;
		ResultSet rs = srcRses[rsIndexColumnIndex.rsIndex];
		if(ResultSetUtil.getRowCount(rs) == 0) { //新增的一行资源集也为空
			return null;
		} else {
			//没有关联上，肯定为空的
			if(posList.get(pos-1)[rsIndexColumnIndex.rsIndex] == 0) {
				return null;
			}
			rs.absolute(posList.get(pos-1)[rsIndexColumnIndex.rsIndex]);
			return rs.getDate(rsIndexColumnIndex.columnIndex, cal);
		}
	}

	@Override
	public double getDouble(int columnIndex) throws SQLException {
		// Missing values read as 0.0; check wasNull after the call when zero is a possible stored
		// value.
		RsIndexColumnIndex rsIndexColumnIndex = this.columnIndexToRsIndex.get(columnIndex);
		this.lastRead = rsIndexColumnIndex;
		ResultSet rs = srcRses[rsIndexColumnIndex.rsIndex];
		if(ResultSetUtil.getRowCount(rs) == 0) { //新增的一行资源集也为空
			return 0;
		} else {
			//没有关联上，肯定为空的
			if(posList.get(pos-1)[rsIndexColumnIndex.rsIndex] == 0) {
				return 0;
			}
			rs.absolute(posList.get(pos-1)[rsIndexColumnIndex.rsIndex]);
			return rs.getDouble(rsIndexColumnIndex.columnIndex);
		}
	}

	@Override
	public double getDouble(String columnLabel) throws SQLException {
		RsIndexColumnIndex rsIndexColumnIndex = this.columnNameToRsIndex.get(columnLabel);
		this.lastRead = rsIndexColumnIndex;
		ResultSet rs = srcRses[rsIndexColumnIndex.rsIndex];
		if(ResultSetUtil.getRowCount(rs) == 0) { //新增的一行资源集也为空
			return 0;
		} else {
			//没有关联上，肯定为空的
			if(posList.get(pos-1)[rsIndexColumnIndex.rsIndex] == 0) {
				return 0;
			}
			rs.absolute(posList.get(pos-1)[rsIndexColumnIndex.rsIndex]);
			return rs.getDouble(rsIndexColumnIndex.columnIndex);
		}
	}

	@Override
	public int getFetchDirection() throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public int getFetchSize() throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public float getFloat(int columnIndex) throws SQLException {
		RsIndexColumnIndex rsIndexColumnIndex = this.columnIndexToRsIndex.get(columnIndex);
		this.lastRead = rsIndexColumnIndex;
		ResultSet rs = srcRses[rsIndexColumnIndex.rsIndex];
		if(ResultSetUtil.getRowCount(rs) == 0) { //新增的一行资源集也为空
			return 0;
		} else {
			//没有关联上，肯定为空的
			if(posList.get(pos-1)[rsIndexColumnIndex.rsIndex] == 0) {
				return 0;
			}
			rs.absolute(posList.get(pos-1)[rsIndexColumnIndex.rsIndex]);
			return rs.getFloat(rsIndexColumnIndex.columnIndex);
		}
	}

	@Override
	public float getFloat(String columnLabel) throws SQLException {
		RsIndexColumnIndex rsIndexColumnIndex = this.columnNameToRsIndex.get(columnLabel);
		this.lastRead = rsIndexColumnIndex;
		ResultSet rs = srcRses[rsIndexColumnIndex.rsIndex];
		if(ResultSetUtil.getRowCount(rs) == 0) { //新增的一行资源集也为空
			return 0;
		} else {
			//没有关联上，肯定为空的
			if(posList.get(pos-1)[rsIndexColumnIndex.rsIndex] == 0) {
				return 0;
			}
			rs.absolute(posList.get(pos-1)[rsIndexColumnIndex.rsIndex]);
			return rs.getFloat(rsIndexColumnIndex.columnIndex);
		}
	}

	@Override
	public int getHoldability() throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public int getInt(int columnIndex) throws SQLException {
		// Missing values read as 0; callers needing to tell null from zero must call wasNull after
		// this read.
		RsIndexColumnIndex rsIndexColumnIndex = this.columnIndexToRsIndex.get(columnIndex);
		this.lastRead = rsIndexColumnIndex;
		ResultSet rs = srcRses[rsIndexColumnIndex.rsIndex];
		if(ResultSetUtil.getRowCount(rs) == 0) { //新增的一行资源集也为空
			return 0;
		} else {
			//没有关联上，肯定为空的
			if(posList.get(pos-1)[rsIndexColumnIndex.rsIndex] == 0) {
				return 0;
			}
			rs.absolute(posList.get(pos-1)[rsIndexColumnIndex.rsIndex]);
			return rs.getInt(rsIndexColumnIndex.columnIndex);
		}
	}

	@Override
	public int getInt(String columnLabel) throws SQLException {
		RsIndexColumnIndex rsIndexColumnIndex = this.columnNameToRsIndex.get(columnLabel);
		this.lastRead = rsIndexColumnIndex;
		ResultSet rs = srcRses[rsIndexColumnIndex.rsIndex];
		if(ResultSetUtil.getRowCount(rs) == 0) { //新增的一行资源集也为空
			return 0;
		} else {
			//没有关联上，肯定为空的
			if(posList.get(pos-1)[rsIndexColumnIndex.rsIndex] == 0) {
				return 0;
			}
			rs.absolute(posList.get(pos-1)[rsIndexColumnIndex.rsIndex]);
			return rs.getInt(rsIndexColumnIndex.columnIndex);
		}
	}

	@Override
	public long getLong(int columnIndex) throws SQLException {
		RsIndexColumnIndex rsIndexColumnIndex = this.columnIndexToRsIndex.get(columnIndex);
		this.lastRead = rsIndexColumnIndex;
		ResultSet rs = srcRses[rsIndexColumnIndex.rsIndex];
		if(ResultSetUtil.getRowCount(rs) == 0) { //新增的一行资源集也为空
			return 0;
		} else {
			//没有关联上，肯定为空的
			if(posList.get(pos-1)[rsIndexColumnIndex.rsIndex] == 0) {
				return 0;
			}
			rs.absolute(posList.get(pos-1)[rsIndexColumnIndex.rsIndex]);
			return rs.getLong(rsIndexColumnIndex.columnIndex);
		}
	}

	@Override
	public long getLong(String columnLabel) throws SQLException {
		RsIndexColumnIndex rsIndexColumnIndex = this.columnNameToRsIndex.get(columnLabel);
		this.lastRead = rsIndexColumnIndex;
		ResultSet rs = srcRses[rsIndexColumnIndex.rsIndex];
		if(ResultSetUtil.getRowCount(rs) == 0) { //新增的一行资源集也为空
			return 0;
		} else {
			//没有关联上，肯定为空的
			if(posList.get(pos-1)[rsIndexColumnIndex.rsIndex] == 0) {
				return 0;
			}
			rs.absolute(posList.get(pos-1)[rsIndexColumnIndex.rsIndex]);
			return rs.getLong(rsIndexColumnIndex.columnIndex);
		}
	}

	/**
	 * Built once from select on first request and reused afterwards.
	 */
	private ResultSetMetaData resultSetMetaData = null;

	@Override
	public ResultSetMetaData getMetaData() throws SQLException {
		if (resultSetMetaData == null) {
			resultSetMetaData = new EmptyResultSetMetaData(select);
		}
		return resultSetMetaData;
	}

	/**
	 * Only stored and returned here; no read in this class consults it.
	 */
	private int hiddenColumnCount = 0;
	
	@Override
	public void setHiddenColumnCount(int hiddenColumnCount) {
		this.hiddenColumnCount = hiddenColumnCount;
	}
	
	@Override
	public int getHiddenColumnCount() {
		return hiddenColumnCount;
	}
	
	@Override
	public Reader getNCharacterStream(int columnIndex) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public Reader getNCharacterStream(String columnLabel) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public NClob getNClob(int columnIndex) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public NClob getNClob(String columnLabel) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public String getNString(int columnIndex) throws SQLException {
		RsIndexColumnIndex rsIndexColumnIndex = this.columnIndexToRsIndex.get(columnIndex);
		this.lastRead = rsIndexColumnIndex;
		ResultSet rs = srcRses[rsIndexColumnIndex.rsIndex];
		if(ResultSetUtil.getRowCount(rs) == 0) { //新增的一行资源集也为空
			return null;
		} else {
			//没有关联上，肯定为空的
			if(posList.get(pos-1)[rsIndexColumnIndex.rsIndex] == 0) {
				return null;
			}
			rs.absolute(posList.get(pos-1)[rsIndexColumnIndex.rsIndex]);
			return rs.getNString(rsIndexColumnIndex.columnIndex);
		}
	}

	@Override
	public String getNString(String columnLabel) throws SQLException {
		RsIndexColumnIndex rsIndexColumnIndex = this.columnNameToRsIndex.get(columnLabel);
		this.lastRead = rsIndexColumnIndex;
		ResultSet rs = srcRses[rsIndexColumnIndex.rsIndex];
		if(ResultSetUtil.getRowCount(rs) == 0) { //新增的一行资源集也为空
			return null;
		} else {
			//没有关联上，肯定为空的
			if(posList.get(pos-1)[rsIndexColumnIndex.rsIndex] == 0) {
				return null;
			}
			rs.absolute(posList.get(pos-1)[rsIndexColumnIndex.rsIndex]);
			return rs.getNString(rsIndexColumnIndex.columnIndex);
		}
	}

	@Override
	public Object getObject(int columnIndex) throws SQLException {
		// Unlike the other typed getters, an unmapped index fails with a message, and an empty
		// source with a non-zero slot is reported as an error instead of null.
		RsIndexColumnIndex rsIndexColumnIndex = this.columnIndexToRsIndex.get(columnIndex);
		this.lastRead = rsIndexColumnIndex;
		if(rsIndexColumnIndex==null) {
			throw new RuntimeException("分库出错，按索引" + columnIndex + "取不到数据，无法定位。");
		}
		ResultSet rs = srcRses[rsIndexColumnIndex.rsIndex];
		//没有关联上，肯定为空的
		if(posList.get(pos-1)[rsIndexColumnIndex.rsIndex] == 0) {
			return null;
		}
		if(ResultSetUtil.getRowCount(rs) == 0) { //新增的一行资源集也为空
			throw new RuntimeException("分库出错，按索引" + columnIndex + "取不到数据，没有数据。");
		} else {
			rs.absolute(posList.get(pos-1)[rsIndexColumnIndex.rsIndex]);
			return rs.getObject(rsIndexColumnIndex.columnIndex);
		}
	}

	// 获取第pos行第rsIndexColumnIndex.rsIndex个结果集中的第rsIndexColumnIndex.columnIndex列的值
	@Override
	public Object getObject(int pos, int columnIndex) throws SQLException {
		// Reads the given output row without touching pos or lastRead, and uses the source's
		// positional read instead of moving its cursor.
		RsIndexColumnIndex rsIndexColumnIndex = this.columnIndexToRsIndex.get(columnIndex);
		ResultSetGetObjectByPos rs = srcRses[rsIndexColumnIndex.rsIndex];
		if(ResultSetUtil.getRowCount(rs) == 0) { //新增的一行资源集也为空
			return null;
		} else {
			//没有关联上，肯定为空的
			if(posList.get(pos-1)[rsIndexColumnIndex.rsIndex] == 0) {
				return null;
			}
			return rs.getObject(posList.get(pos-1)[rsIndexColumnIndex.rsIndex], rsIndexColumnIndex.columnIndex);
		}
	}

	@Override
	public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
		RsIndexColumnIndex rsIndexColumnIndex = this.columnIndexToRsIndex.get(columnIndex);
		this.lastRead = rsIndexColumnIndex;
		ResultSet rs = srcRses[rsIndexColumnIndex.rsIndex];
		if(ResultSetUtil.getRowCount(rs) == 0) { //新增的一行资源集也为空
			return null;
		} else {
			//没有关联上，肯定为空的
			if(posList.get(pos-1)[rsIndexColumnIndex.rsIndex] == 0) {
				return null;
			}
			rs.absolute(posList.get(pos-1)[rsIndexColumnIndex.rsIndex]);
			return rs.getObject(rsIndexColumnIndex.columnIndex, type);
		}
	}

	@Override
	public Object getObject(int columnIndex, Map<String, Class<?>> map) throws SQLException {
		RsIndexColumnIndex rsIndexColumnIndex = this.columnIndexToRsIndex.get(columnIndex);
		this.lastRead = rsIndexColumnIndex;
		ResultSet rs = srcRses[rsIndexColumnIndex.rsIndex];
		if(ResultSetUtil.getRowCount(rs) == 0) { //新增的一行资源集也为空
			return null;
		} else {
			//没有关联上，肯定为空的
			if(posList.get(pos-1)[rsIndexColumnIndex.rsIndex] == 0) {
				return null;
			}
			rs.absolute(posList.get(pos-1)[rsIndexColumnIndex.rsIndex]);
			return rs.getObject(rsIndexColumnIndex.columnIndex, map);
		}
	}

	@Override
	public Object getObject(String columnLabel) throws SQLException {
		// Same checks and order as getObject(int), with the label in the error messages.
		RsIndexColumnIndex rsIndexColumnIndex = this.columnNameToRsIndex.get(columnLabel);
		this.lastRead = rsIndexColumnIndex;
		if(rsIndexColumnIndex==null) {
			
			throw new RuntimeException("分库出错，按字段" + columnLabel + "取不到数据，无法定位。");
		}
		ResultSet rs = srcRses[rsIndexColumnIndex.rsIndex];
		//没有关联上，肯定为空的
		if(posList.get(pos-1)[rsIndexColumnIndex.rsIndex] == 0) {
			return null;
		}
		if(ResultSetUtil.getRowCount(rs) == 0) { //新增的一行资源集也为空
			throw new RuntimeException("分库出错，按字段" + columnLabel + "取不到数据，没有数据。");
		} else {
			rs.absolute(posList.get(pos-1)[rsIndexColumnIndex.rsIndex]);
			return rs.getObject(rsIndexColumnIndex.columnIndex);
		}
	}

	// 取第pos行的columnLabel列的值
	@Override
	public Object getObject(int pos, String columnLabel) throws SQLException {
		// Positional read by label; like the index form it leaves pos and lastRead alone.
		RsIndexColumnIndex rsIndexColumnIndex = this.columnNameToRsIndex.get(columnLabel);
		ResultSetGetObjectByPos rs = this.srcRses[rsIndexColumnIndex.rsIndex];
		if(ResultSetUtil.getRowCount(rs) == 0) { //新增的一行资源集也为空
			return null;
		} else {
			//没有关联上，肯定为空的
			if(this.posList.get(pos-1)[rsIndexColumnIndex.rsIndex] == 0) {
				return null;
			}
			return rs.getObject(this.posList.get(pos-1)[rsIndexColumnIndex.rsIndex], rsIndexColumnIndex.columnIndex);
		}
	}

	// 按各底层结果集的行位置pos取columnLabel列的值
	public Object getObject(int[] pos, String columnLabel) throws SQLException {
		// Reads from a caller-supplied position array, such as an entry of getPosList, using the
		// same slot layout as posList.
		RsIndexColumnIndex rsIndexColumnIndex = this.columnNameToRsIndex.get(columnLabel);
		ResultSetGetObjectByPos rs = this.srcRses[rsIndexColumnIndex.rsIndex];
		if(ResultSetUtil.getRowCount(rs) == 0) { //新增的一行资源集也为空
			return null;
		} else {
			//没有关联上，肯定为空的
			if(pos[rsIndexColumnIndex.rsIndex] == 0) {
				return null;
			}
			return rs.getObject(pos[rsIndexColumnIndex.rsIndex], rsIndexColumnIndex.columnIndex);
		}
	}

	@Override
	public <T> T getObject(String columnLabel, Class<T> type) throws SQLException {
		// The requested type is passed through to the source's own conversion.
		RsIndexColumnIndex rsIndexColumnIndex = this.columnNameToRsIndex.get(columnLabel);
		this.lastRead = rsIndexColumnIndex;
		ResultSet rs = srcRses[rsIndexColumnIndex.rsIndex];
		if(ResultSetUtil.getRowCount(rs) == 0) { //新增的一行资源集也为空
			return null;
		} else {
			//没有关联上，肯定为空的
			if(posList.get(pos-1)[rsIndexColumnIndex.rsIndex] == 0) {
				return null;
			}
			rs.absolute(posList.get(pos-1)[rsIndexColumnIndex.rsIndex]);
			return rs.getObject(rsIndexColumnIndex.columnIndex, type);
		}
	}

	@Override
	public Object getObject(String columnLabel, Map<String, Class<?>> map) throws SQLException {
		RsIndexColumnIndex rsIndexColumnIndex = this.columnNameToRsIndex.get(columnLabel);
		this.lastRead = rsIndexColumnIndex;
		ResultSet rs = srcRses[rsIndexColumnIndex.rsIndex];
		if(ResultSetUtil.getRowCount(rs) == 0) { //新增的一行资源集也为空
			return null;
		} else {
			//没有关联上，肯定为空的
			if(posList.get(pos-1)[rsIndexColumnIndex.rsIndex] == 0) {
				return null;
			}
			rs.absolute(posList.get(pos-1)[rsIndexColumnIndex.rsIndex]);
			// The type map is handed to the source's getObject.
			Object object = rs.getObject(rsIndexColumnIndex.columnIndex, map);
			return object;
			
		}
	}

	@Override
	public Ref getRef(int columnIndex) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public Ref getRef(String columnLabel) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public int getRow() throws SQLException {
		// May be 0 or size+1 when the cursor is outside the rows.
		return this.pos;
	}

	@Override
	public RowId getRowId(int columnIndex) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public RowId getRowId(String columnLabel) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public short getShort(int columnIndex) throws SQLException {
		RsIndexColumnIndex rsIndexColumnIndex = this.columnIndexToRsIndex.get(columnIndex);
		this.lastRead = rsIndexColumnIndex;
		ResultSet rs = srcRses[rsIndexColumnIndex.rsIndex];
		if(ResultSetUtil.getRowCount(rs) == 0) { //新增的一行资源集也为空
			return 0;
		} else {
			//没有关联上，肯定为空的
			if(posList.get(pos-1)[rsIndexColumnIndex.rsIndex] == 0) {
				return 0;
			}
			rs.absolute(posList.get(pos-1)[rsIndexColumnIndex.rsIndex]);
			return rs.getShort(rsIndexColumnIndex.columnIndex);
		}
	}

	@Override
	public short getShort(String columnLabel) throws SQLException {
		RsIndexColumnIndex rsIndexColumnIndex = this.columnNameToRsIndex.get(columnLabel);
		this.lastRead = rsIndexColumnIndex;
		ResultSet rs = srcRses[rsIndexColumnIndex.rsIndex];
		if(ResultSetUtil.getRowCount(rs) == 0) { //新增的一行资源集也为空
			return 0;
		} else {
			//没有关联上，肯定为空的
			if(posList.get(pos-1)[rsIndexColumnIndex.rsIndex] == 0) {
				return 0;
			}
			rs.absolute(posList.get(pos-1)[rsIndexColumnIndex.rsIndex]);
			return rs.getShort(rsIndexColumnIndex.columnIndex);
		}
	}

	@Override
	public SQLXML getSQLXML(int columnIndex) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public SQLXML getSQLXML(String columnLabel) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public Statement getStatement() throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public String getString(int columnIndex) throws SQLException {
		RsIndexColumnIndex rsIndexColumnIndex = this.columnIndexToRsIndex.get(columnIndex);
		this.lastRead = rsIndexColumnIndex;
		ResultSet rs = srcRses[rsIndexColumnIndex.rsIndex];
		if(ResultSetUtil.getRowCount(rs) == 0) { //新增的一行资源集也为空
			return null;
		} else {
			//没有关联上，肯定为空的
			if(posList.get(pos-1)[rsIndexColumnIndex.rsIndex] == 0) {
				return null;
			}
			rs.absolute(posList.get(pos-1)[rsIndexColumnIndex.rsIndex]);
			return rs.getString(rsIndexColumnIndex.columnIndex);
		}

	}

	@Override
	public String getString(String columnLabel) throws SQLException {
		RsIndexColumnIndex rsIndexColumnIndex = this.columnNameToRsIndex.get(columnLabel);
		this.lastRead = rsIndexColumnIndex;
		ResultSet rs = srcRses[rsIndexColumnIndex.rsIndex];
		if(ResultSetUtil.getRowCount(rs) == 0) { //新增的一行资源集也为空
			return null;
		} else {
			//没有关联上，肯定为空的
			if(posList.get(pos-1)[rsIndexColumnIndex.rsIndex] == 0) {
				return null;
			}
			rs.absolute(posList.get(pos-1)[rsIndexColumnIndex.rsIndex]);
			return rs.getString(rsIndexColumnIndex.columnIndex);
		}
	}

	@Override
	public Time getTime(int columnIndex) throws SQLException {
		RsIndexColumnIndex rsIndexColumnIndex = this.columnIndexToRsIndex.get(columnIndex);
		this.lastRead = rsIndexColumnIndex;
		ResultSet rs = srcRses[rsIndexColumnIndex.rsIndex];
		if(ResultSetUtil.getRowCount(rs) == 0) { //新增的一行资源集也为空
			return null;
		} else {
			//没有关联上，肯定为空的
			if(posList.get(pos-1)[rsIndexColumnIndex.rsIndex] == 0) {
				return null;
			}
			rs.absolute(posList.get(pos-1)[rsIndexColumnIndex.rsIndex]);
			return rs.getTime(rsIndexColumnIndex.columnIndex);
		}
	}

	@Override
	public Time getTime(int columnIndex, Calendar cal) throws SQLException {
		RsIndexColumnIndex rsIndexColumnIndex = this.columnIndexToRsIndex.get(columnIndex);
		this.lastRead = rsIndexColumnIndex;
		ResultSet rs = srcRses[rsIndexColumnIndex.rsIndex];
		if(ResultSetUtil.getRowCount(rs) == 0) { //新增的一行资源集也为空
			return null;
		} else {
			//没有关联上，肯定为空的
			if(posList.get(pos-1)[rsIndexColumnIndex.rsIndex] == 0) {
				return null;
			}
			rs.absolute(posList.get(pos-1)[rsIndexColumnIndex.rsIndex]);
			return rs.getTime(rsIndexColumnIndex.columnIndex, cal);
		}
	}

	@Override
	public Time getTime(String columnLabel) throws SQLException {
		RsIndexColumnIndex rsIndexColumnIndex = this.columnNameToRsIndex.get(columnLabel);
		this.lastRead = rsIndexColumnIndex;
		ResultSet rs = srcRses[rsIndexColumnIndex.rsIndex];
		if(ResultSetUtil.getRowCount(rs) == 0) { //新增的一行资源集也为空
			return null;
		} else {
			//没有关联上，肯定为空的
			if(posList.get(pos-1)[rsIndexColumnIndex.rsIndex] == 0) {
				return null;
			}
			rs.absolute(posList.get(pos-1)[rsIndexColumnIndex.rsIndex]);
			return rs.getTime(rsIndexColumnIndex.columnIndex);
		}
	}

	@Override
	public Time getTime(String columnLabel, Calendar cal) throws SQLException {
		RsIndexColumnIndex rsIndexColumnIndex = this.columnNameToRsIndex.get(columnLabel);
		this.lastRead = rsIndexColumnIndex;
		ResultSet rs = srcRses[rsIndexColumnIndex.rsIndex];
		if(ResultSetUtil.getRowCount(rs) == 0) { //新增的一行资源集也为空
			return null;
		} else {
			//没有关联上，肯定为空的
			if(posList.get(pos-1)[rsIndexColumnIndex.rsIndex] == 0) {
				return null;
			}
			rs.absolute(posList.get(pos-1)[rsIndexColumnIndex.rsIndex]);
			return rs.getTime(rsIndexColumnIndex.columnIndex, cal);
		}
	}

	@Override
	public Timestamp getTimestamp(int columnIndex) throws SQLException {
		RsIndexColumnIndex rsIndexColumnIndex = this.columnIndexToRsIndex.get(columnIndex);
		this.lastRead = rsIndexColumnIndex;
		ResultSet rs = srcRses[rsIndexColumnIndex.rsIndex];
		if(ResultSetUtil.getRowCount(rs) == 0) { //新增的一行资源集也为空
			return null;
		} else {
			//没有关联上，肯定为空的
			if(posList.get(pos-1)[rsIndexColumnIndex.rsIndex] == 0) {
				return null;
			}
			rs.absolute(posList.get(pos-1)[rsIndexColumnIndex.rsIndex]);
			return rs.getTimestamp(rsIndexColumnIndex.columnIndex);
		}
	}

	@Override
	public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException {
		RsIndexColumnIndex rsIndexColumnIndex = this.columnIndexToRsIndex.get(columnIndex);
		this.lastRead = rsIndexColumnIndex;
		ResultSet rs = srcRses[rsIndexColumnIndex.rsIndex];
		if(ResultSetUtil.getRowCount(rs) == 0) { //新增的一行资源集也为空
			return null;
		} else {
			//没有关联上，肯定为空的
			if(posList.get(pos-1)[rsIndexColumnIndex.rsIndex] == 0) {
				return null;
			}
			rs.absolute(posList.get(pos-1)[rsIndexColumnIndex.rsIndex]);
			return rs.getTimestamp(rsIndexColumnIndex.columnIndex, cal);
		}	
	}

	@Override
	public Timestamp getTimestamp(String columnLabel) throws SQLException {
		RsIndexColumnIndex rsIndexColumnIndex = this.columnNameToRsIndex.get(columnLabel);
		this.lastRead = rsIndexColumnIndex;
		ResultSet rs = srcRses[rsIndexColumnIndex.rsIndex];
		if(ResultSetUtil.getRowCount(rs) == 0) { //新增的一行资源集也为空
			return null;
		} else {
			//没有关联上，肯定为空的
			if(posList.get(pos-1)[rsIndexColumnIndex.rsIndex] == 0) {
				return null;
			}
			rs.absolute(posList.get(pos-1)[rsIndexColumnIndex.rsIndex]);
			return rs.getTimestamp(rsIndexColumnIndex.columnIndex);
		}
	}

	@Override
	public Timestamp getTimestamp(String columnLabel, Calendar cal) throws SQLException {
		RsIndexColumnIndex rsIndexColumnIndex = this.columnNameToRsIndex.get(columnLabel);
		this.lastRead = rsIndexColumnIndex;
		ResultSet rs = srcRses[rsIndexColumnIndex.rsIndex];
		if(ResultSetUtil.getRowCount(rs) == 0) { //新增的一行资源集也为空
			return null;
		} else {
			//没有关联上，肯定为空的
			if(posList.get(pos-1)[rsIndexColumnIndex.rsIndex] == 0) {
				return null;
			}
			rs.absolute(posList.get(pos-1)[rsIndexColumnIndex.rsIndex]);
			return rs.getTimestamp(rsIndexColumnIndex.columnIndex, cal);
		}
	}

	@Override
	public int getType() throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public InputStream getUnicodeStream(int columnIndex) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public InputStream getUnicodeStream(String columnLabel) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public URL getURL(int columnIndex) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public URL getURL(String columnLabel) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public SQLWarning getWarnings() throws SQLException {
		throw new NotImplemented();
	}

	/**
	 * The result is read-only: every insert, delete and update method throws NotImplemented.
	 */
	@Override
	public void insertRow() throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public boolean isAfterLast() throws SQLException {
		// Also true for an empty result after afterLast, since size+1 is 1.
		if(pos == this.posList.size() + 1) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean isBeforeFirst() throws SQLException {
		// True whenever pos is 0, including for an empty result.
		if(pos == 0) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean isClosed() throws SQLException {
		// Only the first source is asked, since it is the driving table present in every join.
		return srcRses[0].isClosed();
	}

	@Override
	public boolean isFirst() throws SQLException {
		// Requires at least one row, so an empty result never reports first.
		if(pos == 1&&posList.size()>0) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean isLast() throws SQLException {
		if(pos == this.posList.size()) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public boolean last() throws SQLException {
		// For an empty result pos becomes 0 and the call returns false.
		pos = posList.size();
		return pos > 0;
	}

	@Override
	public void moveToCurrentRow() throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void moveToInsertRow() throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public boolean next() throws SQLException {
		// Past the end the cursor is pinned at size+1; with 2 rows, pos goes 1, 2, then 3 and
		// false, and further calls stay at 3.
		pos = pos + 1;
		if (pos > this.posList.size()) {
			this.afterLast();
			return false;
		} else {
			return absolute(pos);
		}

	}

	@Override
	public boolean previous() throws SQLException {
		// Reaching 0 puts the cursor before the first row and returns false.
		pos = pos - 1;
		if (pos == 0) {
			this.beforeFirst();
			return false;
		} else {
			return absolute(pos);
		}
	}

	@Override
	public void refreshRow() throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public boolean relative(int rows) throws SQLException {
		// Only absolute, first, last, next and previous move the cursor; relative moves are
		// unsupported.
		throw new NotImplemented();
	}

	@Override
	public boolean rowDeleted() throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public boolean rowInserted() throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public boolean rowUpdated() throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void setFetchDirection(int direction) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void setFetchSize(int rows) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void updateArray(int columnIndex, Array x) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void updateArray(String columnLabel, Array x) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void updateAsciiStream(int columnIndex, InputStream x, int length) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void updateAsciiStream(String columnLabel, InputStream x, int length) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void updateBigDecimal(String columnLabel, BigDecimal x) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void updateBinaryStream(int columnIndex, InputStream x, int length) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void updateBinaryStream(String columnLabel, InputStream x, int length) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void updateBlob(int columnIndex, Blob x) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void updateBlob(int columnIndex, InputStream inputStream) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void updateBlob(int columnIndex, InputStream inputStream, long length) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void updateBlob(String columnLabel, Blob x) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void updateBlob(String columnLabel, InputStream inputStream) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void updateBlob(String columnLabel, InputStream inputStream, long length) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void updateBoolean(int columnIndex, boolean x) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void updateBoolean(String columnLabel, boolean x) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void updateByte(int columnIndex, byte x) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void updateByte(String columnLabel, byte x) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void updateBytes(int columnIndex, byte[] x) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void updateBytes(String columnLabel, byte[] x) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void updateCharacterStream(int columnIndex, Reader x) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void updateCharacterStream(int columnIndex, Reader x, int length) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void updateCharacterStream(String columnLabel, Reader reader) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void updateCharacterStream(String columnLabel, Reader reader, int length) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void updateCharacterStream(String columnLabel, Reader reader, long length) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void updateClob(int columnIndex, Clob x) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void updateClob(int columnIndex, Reader reader) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void updateClob(int columnIndex, Reader reader, long length) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void updateClob(String columnLabel, Clob x) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void updateClob(String columnLabel, Reader reader) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void updateClob(String columnLabel, Reader reader, long length) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void updateDate(int columnIndex, Date x) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void updateDate(String columnLabel, Date x) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void updateDouble(int columnIndex, double x) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void updateDouble(String columnLabel, double x) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void updateFloat(int columnIndex, float x) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void updateFloat(String columnLabel, float x) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void updateInt(int columnIndex, int x) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void updateInt(String columnLabel, int x) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void updateLong(int columnIndex, long x) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void updateLong(String columnLabel, long x) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void updateNCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void updateNCharacterStream(String columnLabel, Reader reader) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void updateNCharacterStream(String columnLabel, Reader reader, long length) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void updateNClob(int columnIndex, NClob nClob) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void updateNClob(int columnIndex, Reader reader) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void updateNClob(int columnIndex, Reader reader, long length) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void updateNClob(String columnLabel, NClob nClob) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void updateNClob(String columnLabel, Reader reader) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void updateNClob(String columnLabel, Reader reader, long length) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void updateNString(int columnIndex, String nString) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void updateNString(String columnLabel, String nString) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void updateNull(int columnIndex) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void updateNull(String columnLabel) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void updateObject(int columnIndex, Object x) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void updateObject(int columnIndex, Object x, int scaleOrLength) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void updateObject(String columnLabel, Object x) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void updateObject(String columnLabel, Object x, int scaleOrLength) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void updateRef(int columnIndex, Ref x) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void updateRef(String columnLabel, Ref x) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void updateRow() throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void updateRowId(int columnIndex, RowId x) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void updateRowId(String columnLabel, RowId x) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void updateShort(int columnIndex, short x) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void updateShort(String columnLabel, short x) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void updateSQLXML(int columnIndex, SQLXML xmlObject) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void updateSQLXML(String columnLabel, SQLXML xmlObject) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void updateString(int columnIndex, String x) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void updateString(String columnLabel, String x) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void updateTime(int columnIndex, Time x) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void updateTime(String columnLabel, Time x) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void updateTimestamp(int columnIndex, Timestamp x) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void updateTimestamp(String columnLabel, Timestamp x) throws SQLException {
		throw new NotImplemented();
	}

	/**
	 * Set by every typed getter but not by the positional getObject forms; wasNull reads it.
	 */
	private RsIndexColumnIndex lastRead = null; // 当前行最后一次读取的列

	@Override
	public boolean wasNull() throws SQLException {
		// Like UnionResultSet, asks the source of the last column read, so it needs a read to have
		// happened on a selected row. An empty source or an unjoined slot gave null without a read.
		ResultSet rs = srcRses[lastRead.rsIndex];
		return ResultSetUtil.getRowCount(rs) == 0 || posList.get(pos-1)[lastRead.rsIndex] == 0 || rs.wasNull();
	}

	public int getRowCount() {
		// Counts joined rows, including the synthetic aggregate row when one was added.
		return this.posList.size();
	}

	public List<int[]> getPosList() {
		// Returns the live list, so a caller changing it changes what this cursor reads.
		return posList;
	}

	public int getScale(int columnIndex, int defaultValue) throws SQLException {
		// No sources, or a null source behind the mapped column, falls back to defaultValue.
		if(this.srcRses==null||this.srcRses.length==0) {
			return defaultValue;
		}
		RsIndexColumnIndex rsIndexColumnIndex = this.columnIndexToRsIndex.get(columnIndex);
		ResultSet rs = srcRses[rsIndexColumnIndex.rsIndex];
		if(rs==null) {
			return defaultValue;
		}
		// Scale comes from the owning source's metadata at the source column index, not from this
		// set's metadata.
		return rs.getMetaData().getScale(rsIndexColumnIndex.columnIndex);
	}
}
