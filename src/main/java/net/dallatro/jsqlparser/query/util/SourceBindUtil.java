/*
 * Rebuilds and applies query-source bindings on a parsed SQL tree. The rebind methods first drop
 * any existing binding, by calling clearAll on the old source and then walking the tree to set
 * every element's source to null. They then build a fresh source and call bindPartsSource on it.
 * The bindSource methods walk an expression and attach each element to the given source. A
 * sub-select gets its own SubSelectSource, and the walk does not descend into it. A column is
 * resolved by its table alias first, then by a column lookup, then as a result column.
 */
package net.dallatro.jsqlparser.query.util;

import java.sql.SQLException;
import java.util.List;

import net.dallatro.jsqlparser.base.ISourceBindable;
import net.dallatro.jsqlparser.base.ISqlElement;
import net.dallatro.jsqlparser.query.source.AbstractQuerySource;
import net.dallatro.jsqlparser.query.source.QuerySourceFactory;
import net.dallatro.jsqlparser.query.source.RootSource;
import net.dallatro.jsqlparser.query.source.SubSelectSource;
import net.dallatro.jsqlparser.schema.Column;
import net.dallatro.jsqlparser.statement.select.Select;
import net.dallatro.jsqlparser.statement.select.SubSelect;

public class SourceBindUtil {

    /**
     * A Select gets a RootSource; anything else is cast to ISqlElement and gets whatever source
     * QuerySourceFactory creates for it.
     */
    public static AbstractQuerySource<?> rebindAllSource(ISourceBindable elem) throws SQLException {
        if (elem instanceof Select) {
            return rebindRootSource((Select) elem);
        } else {
            return rebindNormalSource((ISqlElement) elem);
        }
    }
	
	public static RootSource rebindRootSource(Select select) throws SQLException {
		// 已绑定过查询源时，先清除原有绑定
		AbstractQuerySource<?> rootSource = select.getQuerySource();
		// The old binding is cleared before the new source is built. The callback returns true so
		// the whole tree is visited and no element keeps a stale source.
		if(rootSource != null){
			rootSource.clearAll();
			// 触发回调,使语法元素清空绑定信息
			select.traversal((e)->{
				e.bindQuerySource(null);
				return true;
			});
		}

		RootSource root = new RootSource(select);
		root.bindPartsSource();
		return root;
	}
	
	public static AbstractQuerySource<?> rebindNormalSource(ISqlElement elem) throws SQLException {
		// 已绑定过查询源时，先清除原有绑定
		AbstractQuerySource<?> orgSource = elem.getQuerySource();
		if(orgSource != null){
			orgSource.clearAll();
			// 触发回调,使语法元素清空绑定信息
			elem.traversal((e)->{
				e.bindQuerySource(null);
				return true;
			});
		}
		// Unlike the Select path, the kind of source here is chosen by the factory from the
		// element.
		AbstractQuerySource<?> source = QuerySourceFactory.create(elem);
		source.bindPartsSource();
		return source;
	}
	
	@SuppressWarnings("rawtypes")
	public static void bindSource(List expressions, AbstractQuerySource<?> source) throws SQLException {
		// Each item is cast to ISqlElement and bound to the same source in list order.
		for (Object item : expressions) {
			bindSource((ISqlElement) item, source);
		}
	}

	public static void bindSource(ISqlElement expression, AbstractQuerySource<?> source) throws SQLException {
		// The expression itself is bound before its children are walked.
		bindSubSource4Bindable(expression, source);
		expression.traversal((elem)->{
			// Errors are printed rather than thrown, so a failure on one element leaves only that
			// element unbound and the walk goes on.
			try {
				if (elem instanceof SubSelect) {
					SubSelectSource subSource = new SubSelectSource((SubSelect) elem);
					subSource.bindPartsSource();
					/**
					 * 注意：放弃继续遍历，子查询由其自身的查询源绑定
					 */
					return false;
				}
				else{
					bindSubSource4Bindable(elem, source);
				}
			}
			catch (Throwable e) {
				//防止错误中断遍历，仅打印异常
				e.printStackTrace();
			}
			return true;
		});
	}
	
	private static void bindSubSource4Bindable(ISourceBindable bindable, AbstractQuerySource<?> source)
			throws SQLException {
		if (bindable instanceof Column) {
			bindSubSource4Column((Column) bindable, source);
		}
		else {
			bindable.bindQuerySource(source);
		}
	}
	
	private static void bindSubSource4Column(Column column, AbstractQuerySource<?> source)
			throws SQLException {
		//已存在查询源的无需重复绑定
		if(column.getQuerySource() == null){
			// With "a.id" the lookup uses alias "a". For an unqualified "id" the alias is null,
			// and the column search below is used if that lookup finds nothing.
			String tableName = column.getTable() == null ? null : column.getTable().getAliasName();
			AbstractQuerySource<?> subSource = source.getSourceByTableAlias(tableName);
			if(subSource == null){
				subSource = source.getSourceByColumn(column);//在源字段列中查找
			}
			if (subSource != null ) {
				column.bindQuerySource(subSource);
				if(column.getTable() != null){
					column.getTable().bindQuerySource(subSource);
				}
			}
			else if(source.isResultColumn(column.getColumnName())){
				column.bindQuerySource(source);
			}
		}
	}

}
