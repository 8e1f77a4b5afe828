/*
 * Models one block of a parsed SQL query as a node in a tree of query sources. Each node holds its
 * parsed SQL element, an alias, the child sources built from its FROM and JOIN parts (keyed by
 * alias), its join conditions and a link to its parent. The constructor binds the element back to
 * this node and then calls the subclass's buildSubSource, so children are attached during
 * construction. Column references are resolved by walking the tree: first by table alias, then by
 * asking each child whether it outputs a column of that name, descending through the children's
 * result items. bindPartsSource and clearAll recurse the same way over join conditions and
 * children.
 */
package net.dallatro.jsqlparser.query.source;

import com.vellelia.yes.common.struct.LinkedHashMapIgnoreCase;
import com.vellelia.yes.common.util.StringUtil;
import com.vellelia.yes.mid.mysqls.sql.Field;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import net.dallatro.jsqlparser.base.AbstractSqlElement;
import net.dallatro.jsqlparser.base.ISourceBindable;
import net.dallatro.jsqlparser.expression.Expression;
import net.dallatro.jsqlparser.expression.JdbcParameter;
import net.dallatro.jsqlparser.query.source.part.QueryJoinOn;
import net.dallatro.jsqlparser.query.util.SourceHelperUtil;
import net.dallatro.jsqlparser.schema.Column;
import net.dallatro.jsqlparser.schema.Table;
import net.dallatro.jsqlparser.statement.select.PlainSelect;
import net.dallatro.jsqlparser.statement.select.SelectBody;
import net.dallatro.jsqlparser.statement.select.SelectExpressionItem;
import net.dallatro.jsqlparser.statement.select.SelectItem;
import net.dallatro.jsqlparser.statement.select.SubSelect;
import net.dallatro.jsqlparser.statement.select.Union;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 查询块。包含三部分：
 * 1、结果部分，当前查询块输出结果的列
 * 2、过滤部分，当前查询块的数据源集合、以及where, group by, having, order by 等构造
 * 3、关联部分，当前查询块的上层查询块
 */
public abstract class AbstractQuerySource<T extends ISourceBindable> {

    protected static final Logger logger = LoggerFactory.getLogger(AbstractQuerySource.class);

    /**
     * The parsed element this node was built from; clearAll sets it to null.
     */
    private T sqlItem = null;

    private AbstractQuerySource<?> parentSource = null;// 父查询块

    /**
     * Children keyed by their alias; stays null until the first child is added, which is why every
     * reader checks for null first.
     */
    protected LinkedHashMapIgnoreCase<AbstractQuerySource<?>> mapFromSources = null;

    /**
     * Join conditions of this block; stays null until addJoinOn is first called.
     */
    private ArrayList<QueryJoinOn> listJoinOn = null;

    protected String alias = null;

    private boolean isUnion = false;

    /**
     * The element is bound to this node before buildSubSource runs. buildSubSource runs before any
     * subclass field initializer or constructor body, so an override may rely only on fields
     * declared in this class.
     */
    public AbstractQuerySource(T sqlItem, String alias) throws SQLException {
	this.sqlItem = sqlItem;
	this.alias = alias;
	sqlItem.bindQuerySource(this);
	this.buildSubSource(sqlItem);
    }

    public String getAlias() {
	return this.alias;
    }

    public T getSqlItem() {
	return this.sqlItem;
    }

    public boolean isUnion() {
	return this.isUnion;
    }

    /**
     * Called once from the constructor; implementations register their children through
     * addFromSource.
     */
    protected abstract void buildSubSource(T sqlItem) throws SQLException;

    /**
     * Default for sources that are not flagged as no-split; PlainSource reads the flag from its
     * element, and select sources take it from their primary child.
     */
    public boolean isNoSplit() {
	return false;
    }

    public abstract boolean isResultColumn(String columnName);

    public abstract Field getField(String columnName) throws SQLException;

    public abstract List<Field> getAllFields() throws Throwable;

    public abstract List<Field> getResultFields() throws Throwable;

    /**
     * Chooses a Field by expression type. A bare column gets the field of the source the column is
     * bound to, and a JDBC parameter is rejected. A scalar subquery uses its first select item.
     * Any other expression becomes a new Field typed by SourceHelperUtil. A null expression
     * matches none of the instanceof tests and reaches the last branch.
     */
    public Field parseSelectItem2Field(SelectExpressionItem itemCol) throws SQLException {
	String colAlias = itemCol.getAlias();
	Expression colExpr = itemCol.getExpression();
	if (colExpr instanceof Column) {
	    return this.parseColumn2Field(colAlias, (Column) colExpr);
	} else if (colExpr instanceof JdbcParameter) {
	    throw new RuntimeException("分库分表 未支持 parseSelectItem2Field:" + colExpr.toString());
	} else if (colExpr instanceof SubSelect) {
	    SubSelect subSelect = (SubSelect) colExpr;
	    SelectBody selectBody = subSelect.getSelectBody();
	    SelectItem selectItem = null;
	    if (selectBody instanceof PlainSelect) {
		PlainSelect plainSelect = (PlainSelect) selectBody;
		selectItem = SourceHelperUtil.getFirstSelectItem(plainSelect);
	    } else if (selectBody instanceof Union) {
		// For a union, only the first branch's select list is used to describe the column.
		PlainSelect plainSelect = (PlainSelect) ((Union) selectBody).getPlainSelects().get(0);
		selectItem = SourceHelperUtil.getFirstSelectItem(plainSelect);
	    }
	    // A subquery body that is neither a PlainSelect nor a Union leaves selectItem null, which
	    // ends in the exception below.
	    if (selectItem instanceof SelectExpressionItem) {
		Field fld = this.parseSelectItem2Field((SelectExpressionItem) selectItem);
		// The outer alias wins over the inner one: for "(select name from t) as n" the field comes
		// back with alias n; without "as n" it keeps the alias parseColumn2Field gave it.
		if (fld != null && !StringUtil.isBlankOrNull(colAlias)) {
		    fld.setAlias(colAlias);
		}
		return fld;
	    } else {
		throw new RuntimeException("分库分表:" + itemCol.toString() + " 字段没有处理");
	    }
	} else if (colExpr instanceof Expression) {
	    return new Field(colAlias, SourceHelperUtil.getCalcItemDataType(colExpr));
	} else {
	    throw new RuntimeException("分库分表:" + itemCol.toString() + " 字段没有处理");
	}
    }

    /**
     * Returns null for a column not yet bound to a source. Otherwise it asks the owning source for
     * the field by column name and then sets alias and column name on it. For "t.id" with no
     * alias, the alias becomes "id".
     */
    public Field parseColumn2Field(String colAlias, Column column) throws SQLException {
	if (column.getQuerySource() == null) {
	    return null;
	}
	Field fld = column.getQuerySource().getField(column.getColumnName());
	fld.setAlias(StringUtil.isBlankOrNull(colAlias) ? column.getColumnName() : colAlias);
	fld.setColumnName(column.getColumnName());
	return fld;
    }

    public void addJoinOn(QueryJoinOn joinOn) {
	this.ensureJoinOnList().add(joinOn);
    }

    /**
     * True only once at least one join condition has been added.
     */
    public boolean isJoinSource() {
	if (this.listJoinOn == null) {
	    return false;
	}
	if (this.listJoinOn.size() > 0) {
	    return true;
	}
	return false;
    }

    /**
     * Looks only at direct children and does not recurse.
     */
    public AbstractQuerySource<?> getSourceByTableAlias(String tableAlias) {
	if (mapFromSources == null) {
	    return null;
	}
	return this.mapFromSources.get(tableAlias);
    }

    public Collection<AbstractQuerySource<?>> getSubSources() {
	if (mapFromSources == null) {
	    return Collections.emptyList();
	}
	return this.mapFromSources.values();
    }

    public AbstractQuerySource<?> getSourceByColumn(Column column) throws SQLException {
	return this.matchSubSourceByColumn(column);
    }

    public abstract AbstractSqlElement getResultItem(String columnName, String tableAlias);

    /**
     * Depth-first search by alias only, returning this node or the first descendant whose alias
     * matches case-insensitively. A blank alias matches no node, so the result is then null.
     */
    public AbstractQuerySource<?> deepMatchSource(String tableName, String alias) {
	if (!StringUtil.isBlankOrNull(alias) && alias.equalsIgnoreCase(this.getAlias())) {
	    return this;
	}

	if (this.mapFromSources == null) {
	    return null;
	}
	AbstractQuerySource<?> source = null;
	for (AbstractQuerySource<?> subSource : this.mapFromSources.values()) {
	    source = subSource.deepMatchSource(tableName, alias);
	    if (source != null) {
		break;
	    }

	}
	return source;
    }

    /**
     * Resolves each column referenced inside the element in turn and returns the source of the
     * first one that resolves.
     */
    private AbstractQuerySource<?> matchSubSourceByElement(AbstractSqlElement elem) throws SQLException {
	List<Column> listColumn = SourceHelperUtil.getLinkedColumns(elem);
	for (Column column : listColumn) {
	    AbstractQuerySource<?> source = this.matchSubSourceByColumn(column);
	    if (source != null) {
		return source;
	    }
	}
	return null;
    }

    /**
     * For a qualified column, the alias is first matched against this node and then searched for
     * down the whole tree. If the qualifier is absent or found nowhere, the lookup falls back to
     * the column name among the children. For "b.id" with a child aliased b, that child is
     * returned.
     */
    private AbstractQuerySource<?> matchSubSourceByColumn(Column column) throws SQLException {
	Table tbl = column.getTable();
	if (tbl != null) {
	    if (tbl.getAliasName() != null) {
		if (tbl.getAliasName().equalsIgnoreCase(this.getAlias())) {
		    return this;
		} else {
		    AbstractQuerySource<?> source = this.matchSourceByAlias(tbl.getAliasName());
		    if (source != null) {
			return source;
		    }
		}
	    }
	}
	return this.matchSubSourceByColumnName(column.getColumnName());
    }

    /**
     * Depth-first alias match starting at this node. A null alias skips every node's own check, so
     * it finds nothing.
     */
    private AbstractQuerySource<?> matchSourceByAlias(String alias) {
	if (alias != null) {
	    if (alias.equalsIgnoreCase(this.getAlias())) {
		return this;
	    }
	}
	boolean bRet = false;
	if (mapFromSources != null) {
	    AbstractQuerySource<?> source = null;
	    for (AbstractQuerySource<?> subSource : this.mapFromSources.values()) {
		source = subSource.matchSourceByAlias(alias);
		if (source != null) {
		    bRet = true;
		    break;
		}
	    }
	    if (bRet) {
		return source;
	    }
	}
	return null;
    }

    /**
     * Children are tried in insertion order. A child wins if it outputs the name directly.
     * Otherwise the child's result item for that name is resolved against the child's own
     * children. The first hit ends the search, so when two children expose the same name the
     * earlier-added one is returned.
     */
    private AbstractQuerySource<?> matchSubSourceByColumnName(String columnName) throws SQLException {
	if (mapFromSources != null) {
	    for (AbstractQuerySource<?> subSource : this.mapFromSources.values()) {
		// 判断 column alias
		if (subSource.isResultColumn(columnName)) {
		    return subSource;
		}
		// 判断 列名
		AbstractSqlElement resultItem = subSource.getResultItem(columnName, null);
		AbstractQuerySource<?> source = subSource.matchSubSourceByElement(resultItem);
		if (source != null) {
		    return source;
		}
	    }
	}
	return null;
    }

    public abstract AbstractSqlElement getResultItemInSubSources(String columnName);

    /**
     * Checks direct children only, by result column name.
     */
    public boolean isResultItemInSubSources(String columnName) {
	if (mapFromSources == null) {
	    return false;
	}

	for (AbstractQuerySource<?> subSource : this.mapFromSources.values()) {

	    if (subSource.isResultColumn(columnName)) {
		return true;
	    }
	}
	return false;
    }

    /**
     * A child with the TmpOnlyOneRow alias is neither registered nor given this node as parent.
     * Any other child gets its parent link here, which is the link getRoot follows.
     */
    public void addFromSource(AbstractQuerySource<?> fromSource) {
	if ("TmpOnlyOneRow".equalsIgnoreCase(fromSource.getAlias())) {
	    return;
	}
	this.ensureMapSourceFromBlocks().put(fromSource.getAlias(), fromSource);
	fromSource.setParentSource(this);
    }

    public void setParentSource(AbstractQuerySource<?> parentBlock) {
	this.parentSource = parentBlock;
    }

    public AbstractQuerySource<?> getParentSource() {
	return this.parentSource;
    }

    public boolean isTable() {
	return false;
    }

    protected LinkedHashMapIgnoreCase<AbstractQuerySource<?>> ensureMapSourceFromBlocks() {
	if (this.mapFromSources == null) {
	    this.mapFromSources = new LinkedHashMapIgnoreCase<AbstractQuerySource<?>>();
	}
	return this.mapFromSources;
    }

    private ArrayList<QueryJoinOn> ensureJoinOnList() {
	if (this.listJoinOn == null) {
	    this.listJoinOn = new ArrayList<QueryJoinOn>();
	}
	return this.listJoinOn;
    }

    /**
     * Detaches this node and recursively clears every child before emptying the map. Subclasses
     * clear their own fields and then call this.
     */
    public void clearAll() {
	this.sqlItem = null;
	this.parentSource = null;

	if (this.listJoinOn != null) {
	    this.listJoinOn.clear();
	    this.listJoinOn = null;
	}
	if (this.mapFromSources != null) {
	    for (AbstractQuerySource<?> subSource : this.mapFromSources.values()) {
		subSource.clearAll();
	    }
	    this.mapFromSources.clear();
	    this.mapFromSources = null;
	}
    }

    /**
     * Binds this node's join conditions first, then recurses into children depth-first.
     */
    public void bindPartsSource() throws SQLException {
	if (this.listJoinOn != null) {
	    for (QueryJoinOn joinOn : this.listJoinOn) {
		joinOn.bindSource();
	    }
	}

	if (this.mapFromSources != null) {
	    for (AbstractQuerySource<?> subSource : this.mapFromSources.values()) {
		subSource.bindPartsSource();
	    }
	}
    }

    /**
     * Follows parent links up to the node that has no parent; a node without a parent is its own
     * root.
     */
    public AbstractQuerySource<?> getRoot() {
	AbstractQuerySource<?> rootSource = null;
	AbstractQuerySource<?> parent = this.getParentSource();
	if (parent == null) {
	    rootSource = this;
	} else {
	    while (true) {
		AbstractQuerySource<?> tmp = parent.getParentSource();
		if (tmp == null) {
		    break;
		} else {
		    parent = tmp;
		}
	    }
	    rootSource = parent;
	}
	return rootSource;
    }

    /**
     * When both aliases are non-blank, the answer depends on the aliases alone and the column name
     * is not checked. Alias "a" against this node's "b" gives false even if the column exists
     * here. Only otherwise is the name checked.
     */
    public boolean isResultColumn(String columnName, String alias) {
	if (!StringUtil.isBlankOrNull(alias) && !StringUtil.isBlankOrNull(this.getAlias())) {
	    if (alias.equalsIgnoreCase(this.getAlias())) {
		return true;
	    } else {
		return false;
	    }

	}

	return this.isResultColumn(columnName);
    }

    /**
     * True when the column is bound to this node, or to a node wrapping the same element.
     * Otherwise it falls back to the name and alias check, passing "" as the alias for an
     * unqualified column.
     */
    public boolean isResultColumn(Column column) {
	AbstractQuerySource<?> source = column.getQuerySource();
	boolean isResult = source == null ? false : (source == this || source.getSqlItem() == this.getSqlItem());
	if (!isResult) {
	    String tbl = column.getTable() == null ? "" : column.getTable().getAliasName();
	    return this.isResultColumn(column.getColumnName(), tbl);
	}
	return isResult;
    }

    /**
     * A qualifier equal to this node's own alias is dropped to null, so the lookup goes by name
     * alone; any other qualifier is passed through.
     */
    public AbstractSqlElement getResultItem(Column column) {
	String alias = column.getTable() == null ? "" : column.getTable().getAliasName();
	if (!StringUtil.isBlankOrNull(alias)) {
	    if (alias.equalsIgnoreCase(this.getAlias())) {
		alias = null;
	    }
	}
	return this.getResultItem(column.getColumnName(), alias);
    }

    public AbstractSqlElement getResultItem(String columnName) throws SQLException {
	return this.getResultItem(columnName, null);
    }

    /**
     * 取列在本查询块中最终对应的结果项：
     * 结果项直接引用下层列时，继续在子查询块中查找
     * 
     * @param column
     * @param isForChangeField
     * @return
     */
    public SelectItem getFinalSelectItem(Column column, boolean isForChangeField) {
	SelectItem selectItem = (SelectItem) this.getResultItem(column);
	// Table sources are leaves, so a found item is already final.
	if (this.isTable() && selectItem != null) {
	    return selectItem;
	}
	if (SourceHelperUtil.isSelectItemFromTable(selectItem)) {
	    return selectItem;
	}
	// Only an item that is a bare reference to a lower column is followed further down; computed
	// items stop here.
	if (selectItem instanceof SelectExpressionItem
		&& ((SelectExpressionItem) selectItem).getExpression() instanceof Column) {
	    Column subColumn = (Column) ((SelectExpressionItem) selectItem).getExpression();
	    SelectItem subItem = this.getFinalSelectItemFromSources(subColumn, this.getSubSources(), isForChangeField);
	    if (subItem != null) {
		// When resolving for a field change, an item that comes from a no-split source is not
		// used; this level's item is returned instead.
		if (subItem.getQuerySource().isNoSplit() && isForChangeField) {
		    return selectItem;
		}
		return subItem;
	    }
	}
	// May be null when no result item matches the column.
	return selectItem;
    }

    public SelectItem getFinalSelectItemFromSub(Column column, boolean isForChangeField) {
	return this.getFinalSelectItemFromSources(column, this.getSubSources(), isForChangeField);
    }

    /**
     * An unqualified column, or one whose table has no name, is tried against every child. A
     * qualified column is tried only against the child whose alias equals the table name. The
     * first non-null item is returned.
     */
    private SelectItem getFinalSelectItemFromSources(Column column, Collection<AbstractQuerySource<?>> subs,
	    boolean isForChangeField) {
	SelectItem item = null;
	for (AbstractQuerySource<?> cell : subs) {
	    if (column.getTable() == null || column.getTable().getName() == null
		    || column.getTable().getName().equalsIgnoreCase(cell.getAlias())) {
		item = cell.getFinalSelectItem(column, isForChangeField);
	    }
	    if (item != null) {
		return item;
	    }
	}
	return item;
    }

}
