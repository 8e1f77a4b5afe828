/*
 * Describes one join to be added to an outer query: the join, an optional WHERE to merge, the
 * owning query and the join passed in as nextJoin. checkColumn qualifies unqualified columns that
 * would become ambiguous once the join's table is added, using DBStruct to learn which tables own
 * which column names.
 */
package com.vellelia.yes.mid.mysqls.processselect;

import com.vellelia.yes.mid.mysqls.dbstruct.DBStruct;

import java.util.List;

import net.dallatro.jsqlparser.expression.Expression;
import net.dallatro.jsqlparser.schema.Column;
import net.dallatro.jsqlparser.schema.Table;
import net.dallatro.jsqlparser.statement.select.FromItem;
import net.dallatro.jsqlparser.statement.select.Join;
import net.dallatro.jsqlparser.statement.select.PlainSelect;

public class InsertJoin  extends ChangedFromItem{
    final Join join;
    final Expression whereExpression;
    /**
     * The join recorded from the visitor's nextJoin field when this record was created.
     */
    final Join nextJoin;

    public InsertJoin(Join join, Expression whereExpression, PlainSelect plainSelect, Join nextJoin) {
        super(plainSelect);
        this.join = join;
        this.whereExpression = whereExpression;
        this.nextJoin = nextJoin;
    }

    /**
     * Only columns with no table or no whole table name are changed. If the joined right item is a
     * plain table that also has the column, the column is qualified with the first table in
     * plainSelect that owns it, preferring its alias. Example: joining b to a query on a, where
     * both have id, turns id into a.id. It always returns null and edits the column in place.
     */
    @Override
    public Expression checkColumn(Column column, PlainSelect plainSelect) {
        Table table = column.getTable();
        if (table == null || table.getWholeTableName() == null) {
            String  columnName = column.getColumnName();
            FromItem joinFromItem =  this.join.getRightItem();
            if (joinFromItem instanceof  Table) {
                String tableName = ((Table) joinFromItem).getName();
                if (DBStruct.isExistColumnInTable(columnName, tableName)) {
                    //it has the column in the Join.rightItem. Try to find from the other FromItems.
                    Table findTable = findTableByColumnName(plainSelect, columnName);
                    if (findTable != null) {
                        //found it.
                        String tableAlias = findTable.getAlias();
                        if (tableAlias == null || tableAlias.length() ==0) {
                            tableAlias = findTable.getName();
                        }
                        column.setTable(new Table(null, tableAlias));
                    }
                }
            }
        }
        return null;
    }

    /**
     * Checks the FROM item first and then each join's right item in order; the first table owning
     * the column wins, and null means none does.
     */
    private Table findTableByColumnName(PlainSelect plainSelect, String columnName){
        Table result = this.findTableByColumnName(plainSelect.getFromItem(), columnName);
        if (result == null) {
            List<?> joins  = plainSelect.getJoins();
            if (joins == null) {
                return result;
            }
            for(Object objJoin: joins) {
                Join join = (Join)objJoin;
                result = this.findTableByColumnName(join.getRightItem(), columnName);
                if (result != null) {
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Only plain tables are checked against DBStruct; derived tables and other FROM items never
     * match.
     */
    private Table findTableByColumnName(FromItem fromItem, String columnName) {
        if (fromItem instanceof Table) {    //表
            String tableName = ((Table) fromItem).getName();
            if (DBStruct.isExistColumnInTable(columnName, tableName)) {
                return (Table) fromItem;
            }
        }
        return null;
    }
}
