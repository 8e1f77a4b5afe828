/*
 * Builds and queries the node for a single SELECT without set operators. The FROM item becomes the
 * first child during the superclass constructor. Then the right-hand item of each join is added as
 * a further child, each ON condition is recorded, and the select list, WHERE, GROUP BY, ORDER BY
 * and HAVING are wrapped in part objects tied to this node. Result lookups go through the select
 * list, field lookups trace a select item back to its owning column, and bindPartsSource binds
 * each part before recursing into joins and children.
 */
package net.dallatro.jsqlparser.query.source;

import com.vellelia.yes.mid.mysqls.sql.Field;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import net.dallatro.jsqlparser.base.AbstractSqlElement;
import net.dallatro.jsqlparser.query.source.part.QueryGroupby;
import net.dallatro.jsqlparser.query.source.part.QueryHaving;
import net.dallatro.jsqlparser.query.source.part.QueryItems;
import net.dallatro.jsqlparser.query.source.part.QueryJoinOn;
import net.dallatro.jsqlparser.query.source.part.QueryOrderby;
import net.dallatro.jsqlparser.query.source.part.QueryWhere;
import net.dallatro.jsqlparser.statement.select.FromItem;
import net.dallatro.jsqlparser.statement.select.Join;
import net.dallatro.jsqlparser.statement.select.PlainSelect;
import net.dallatro.jsqlparser.statement.select.SelectExpressionItem;

public class PlainSource extends AbstractQuerySource<PlainSelect> {

  // 结果部分，select 中的列对象
  private QueryItems queryItems = null;

  // 过滤部分
  private QueryWhere where = null;

  private QueryGroupby groupby = null;

  private QueryOrderby orderby = null;

  private QueryHaving having = null;

  public PlainSource(PlainSelect plainSelect) throws SQLException {
    super(plainSelect, "");// PlainSelect 没有alias
    // Runs after the superclass constructor, so the FROM child is already registered ahead of
    // every join child.
    this.buildPlainSelectPart(plainSelect);
  }

  @Override
  protected void buildSubSource(PlainSelect plain) throws SQLException {
    FromItem fromItem = plain.getFromItem();
    // A SELECT without FROM gets no children.
    if (fromItem == null) {
      return;
    }
    AbstractQuerySource<?> fromSource = QuerySourceFactory.create(fromItem);
    this.addFromSource(fromSource);
  }

  protected void buildPlainSelectPart(PlainSelect plain) throws SQLException {
    @SuppressWarnings("rawtypes")
    List joins = plain.getJoins();
    if (joins != null) {
      // Every joined source is registered before any ON condition is built, so each QueryJoinOn is
      // created with all joined sources already in the map.
      for (Object obj : joins) {
	Join join = (Join) obj;
	AbstractQuerySource<?> joinSource = QuerySourceFactory.create(join.getRightItem());
	this.addFromSource(joinSource);
      }

      for (Object obj : joins) {
	Join join = (Join) obj;
	this.addJoinOn(new QueryJoinOn(join.getOnExpression(), this));
      }
    }

    this.setQueryItems(new QueryItems(plain.getSelectItems(), this));

    // Each clause part is created only when the clause is present, so absent clauses stay null.
    this.buildPlainSelectPart(this, plain);
  }

  protected void buildPlainSelectPart(PlainSource source, PlainSelect plain) throws SQLException {

    if (plain.getWhere() != null) {
      source.setWhere(new QueryWhere(plain.getWhere(), source));
    }
    if (plain.getGroupByColumnReferences() != null) {
      source.setGroupby(new QueryGroupby(plain.getGroupByColumnReferences(), source));
    }
    if (plain.getOrderByElements() != null) {
      source.setOrderby(new QueryOrderby(plain.getOrderByElements(), source));
    }
    if (plain.getHaving() != null) {
      source.setHaving(new QueryHaving(plain.getHaving(), source));
    }
  }

  protected void setQueryItems(QueryItems queryItems) {
    this.queryItems = queryItems;
  }

  protected void setWhere(QueryWhere where) {
    this.where = where;
  }

  protected void setGroupby(QueryGroupby groupby) {
    this.groupby = groupby;
  }

  protected void setOrderby(QueryOrderby orderby) {
    this.orderby = orderby;
  }

  private void setHaving(QueryHaving having) {
    this.having = having;
  }

  /**
   * Returns null while the select list has not been built.
   */
  @Override
  public AbstractSqlElement getResultItem(String columnName, String alias) {
    if (this.queryItems == null) {
      return null;
    }
    return this.queryItems.getItemByColumnName(columnName, alias);
  }

  @Override
  public List<Field> getResultFields() throws Throwable {
    return this.queryItems.getResultFields();
  }

  /**
   * Casts the matched item to SelectExpressionItem; an unmatched name raises SQLException instead
   * of returning null.
   */
  @Override
  public Field getField(String columnName) throws SQLException {
    AbstractSqlElement elem = this.getResultItem(columnName);
    if (elem != null) {
      return this.parseSelectItem2Field((SelectExpressionItem) elem);
    } else {
      throw new SQLException("Can't match column:" + columnName);
    }
  }

  /**
   * Concatenates the result fields of each child in insertion order; a source without children
   * yields an empty list.
   */
  @Override
  public List<Field> getAllFields() throws Throwable {
    List<Field> list = new ArrayList<Field>();
    if (this.mapFromSources == null) {
      return list;
    }
    for (AbstractQuerySource<?> subSource : this.mapFromSources.values()) {
      List<Field> subFields = subSource.getResultFields();
      if (subFields != null) {
        list.addAll(subFields);
      }
    }
    return list;
  }


  /**
   * The first child in insertion order that exposes the name supplies the item.
   */
  @Override
  public AbstractSqlElement getResultItemInSubSources(String columnName) {
    if (this.mapFromSources == null) {
      return null;
    }
    for (AbstractQuerySource<?> subSource : this.mapFromSources.values()) {
      AbstractSqlElement column = subSource.getResultItem(columnName, null);
      if (column != null) {
	return column;
      }
    }

    return null;
  }



  /**
   * Reads the select list directly, so it expects buildPlainSelectPart to have completed.
   */
  @Override
  public boolean isResultColumn(String columnName) {
    return this.queryItems.containResultColumn(columnName);
  }


  @Override
  public boolean isNoSplit() {
    return this.getSqlItem().isNoSplit();
  }

  /**
   * Binds the select list, WHERE, GROUP BY, ORDER BY and HAVING in that order, then hands over to
   * super to bind join conditions and children.
   */
  @Override
  public void bindPartsSource() throws SQLException {
    if (this.queryItems != null) {
      this.queryItems.bindSource();
    }
    if (this.where != null) {
      this.where.bindSource();
    }
    if (this.groupby != null) {
      this.groupby.bindSource();
    }
    if (this.orderby != null) {
      this.orderby.bindSource();
    }
    if (this.having != null) {
      this.having.bindSource();
    }
    super.bindPartsSource();
  }



  /**
   * Drops the clause parts, then lets super clear the children recursively.
   */
  @Override
  public void clearAll() {
    this.queryItems = null;
    this.where = null;
    this.groupby = null;
    this.orderby = null;
    this.having = null;
    super.clearAll();
  }

}
