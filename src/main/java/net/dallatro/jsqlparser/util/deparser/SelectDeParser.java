/*
 * Turns a parsed select back into SQL text by walking its tree as a visitor. visit(PlainSelect)
 * writes the clauses in a fixed order: SELECT, FROM, joins, WHERE, GROUP BY, HAVING, ORDER BY,
 * LIMIT and FOR XML PATH. It hands select items, from items, joins and order elements back to this
 * object and clause expressions to expressionVisitor. Both append to one shared buffer, so the
 * expression visitor must write into that same buffer for the text to come out in order. Unions,
 * subselects and subjoins recurse into these same methods, so nested queries land inline in the
 * one buffer.
 */
package net.dallatro.jsqlparser.util.deparser;

import java.util.List;

import net.dallatro.jsqlparser.expression.Expression;
import net.dallatro.jsqlparser.expression.ExpressionVisitor;
import net.dallatro.jsqlparser.schema.Table;
import net.dallatro.jsqlparser.statement.select.AllColumns;
import net.dallatro.jsqlparser.statement.select.AllTableColumns;
import net.dallatro.jsqlparser.statement.select.FromItemVisitor;
import net.dallatro.jsqlparser.statement.select.Join;
import net.dallatro.jsqlparser.statement.select.Limit;
import net.dallatro.jsqlparser.statement.select.OrderByElement;
import net.dallatro.jsqlparser.statement.select.OrderByVisitor;
import net.dallatro.jsqlparser.statement.select.PlainSelect;
import net.dallatro.jsqlparser.statement.select.SelectExpressionItem;
import net.dallatro.jsqlparser.statement.select.SelectItem;
import net.dallatro.jsqlparser.statement.select.SelectItemVisitor;
import net.dallatro.jsqlparser.statement.select.SelectVisitor;
import net.dallatro.jsqlparser.statement.select.SubJoin;
import net.dallatro.jsqlparser.statement.select.SubSelect;
import net.dallatro.jsqlparser.statement.select.Top;
import net.dallatro.jsqlparser.statement.select.Union;

/**
 * Writes a select body as SQL into buffer, the same text as toString(). Expressions go through
 * expressionVisitor; subclasses may rewrite the output and then call setChange().
 */
public class SelectDeParser implements SelectVisitor, OrderByVisitor, SelectItemVisitor, FromItemVisitor {

	/**
	 * The shared output, appended to in place and never cleared here, so one instance used for
	 * several visits keeps concatenating onto the same text.
	 */
	protected StringBuffer buffer;
	/**
	 * Receives the expressions of the clauses. It has to write to the same buffer, or the clause
	 * keywords and their expressions end up in two different outputs.
	 */
	protected ExpressionVisitor expressionVisitor;
	/** The target database type, set by subclasses that write per database. */
	protected int dbType;
	private boolean change = false;

	/**
	 * Leaves buffer and expressionVisitor null, so both setters must be called before any visit,
	 * as StatementDeParser.wire does.
	 */
	public SelectDeParser() {
	}

	public SelectDeParser(ExpressionVisitor expressionVisitor, StringBuffer buffer) {
		this.expressionVisitor = expressionVisitor;
		this.buffer = buffer;
	}

	public StringBuffer getBuffer() {
		return buffer;
	}

	public void setBuffer(StringBuffer buffer) {
		this.buffer = buffer;
	}

	public ExpressionVisitor getExpressionVisitor() {
		return expressionVisitor;
	}

	public void setExpressionVisitor(ExpressionVisitor expressionVisitor) {
		this.expressionVisitor = expressionVisitor;
	}

	/** Marks that the written text differs from the parsed text; never set by this class. */
	public void setChange() {
		this.change = true;
	}

	public boolean isChange() {
		return change;
	}

	@Override
	public void visit(PlainSelect plainSelect) {
		buffer.append("SELECT ");
		if (plainSelect.getDistinct() != null) {
			buffer.append(plainSelect.getDistinct()).append(' ');
		}
		Top top = plainSelect.getTop();
		if (top != null) {
			// Only a parameter row count that carries a value takes this path. A literal count, or
			// a parameter without a value, is written through Top's own string form.
			if (top.isRowCountJdbcParameter() && top.getRowCountJdbcParameterValue() != null) {
				// Through expressionVisitor, so a subclass records this "?" in text order.
				buffer.append("TOP ");
				top.getRowCountJdbcParameterValue().accept(expressionVisitor);
				// The trailing space, with or without PERCENT, separates the TOP value from the
				// first select item.
				buffer.append(top.isPercentage() ? " PERCENT " : " ");
			} else {
				buffer.append(top).append(' ');
			}
		}
		// Items are separated by commas with no trailing comma. Each item dispatches back to one
		// of the three SelectItem visits at the end of the class.
		List<?> items = plainSelect.getSelectItems();
		for (int i = 0; i < items.size(); i++) {
			if (i > 0) {
				buffer.append(", ");
			}
			((SelectItem) items.get(i)).accept(this);
		}
		if (plainSelect.getFromItem() != null) {
			buffer.append(" FROM ");
			plainSelect.getFromItem().accept(this);
		}
		// deparseJoin writes no separator of its own, so it is chosen here: "FROM a, b" for a
		// simple join, and "FROM a LEFT JOIN b ON ..." for any other.
		if (plainSelect.getJoins() != null) {
			for (Object o : plainSelect.getJoins()) {
				Join join = (Join) o;
				buffer.append(join.isSimple() ? ", " : " ");
				deparseJoin(join);
			}
		}
		if (plainSelect.getWhere() != null) {
			buffer.append(" WHERE ");
			plainSelect.getWhere().accept(expressionVisitor);
		}
		List<?> groupBy = plainSelect.getGroupByColumnReferences();
		if (groupBy != null) {
			buffer.append(" GROUP BY ");
			for (int i = 0; i < groupBy.size(); i++) {
				if (i > 0) {
					buffer.append(", ");
				}
				((Expression) groupBy.get(i)).accept(expressionVisitor);
			}
		}
		if (plainSelect.getHaving() != null) {
			buffer.append(" HAVING ");
			plainSelect.getHaving().accept(expressionVisitor);
		}
		if (plainSelect.getOrderByElements() != null) {
			deparseOrderBy(plainSelect.getOrderByElements());
		}
		if (plainSelect.getLimit() != null) {
			deparseLimit(plainSelect.getLimit());
		}
		if (plainSelect.getForXmlPath() != null) {
			buffer.append(" FOR XML PATH(").append(plainSelect.getForXmlPath()).append(')');
		}
	}

	@Override
	public void visit(Union union) {
		// One operator serves the whole union: isAll puts UNION ALL between every pair of
		// branches, otherwise UNION.
		List<?> selects = union.getPlainSelects();
		for (int i = 0; i < selects.size(); i++) {
			if (i > 0) {
				buffer.append(union.isAll() ? " UNION ALL " : " UNION ");
			}
			PlainSelect plainSelect = (PlainSelect) selects.get(i);
			// Only a branch with its own ORDER BY or LIMIT needs parentheses.
			boolean wrap = Union.needBrackets(plainSelect);
			if (wrap) {
				buffer.append('(');
			}
			plainSelect.accept(this);
			if (wrap) {
				buffer.append(')');
			}
		}
		// The union's own ORDER BY and LIMIT go after the last branch, so they apply to the
		// combined result rather than to that branch.
		if (union.getOrderByElements() != null) {
			deparseOrderBy(union.getOrderByElements());
		}
		if (union.getLimit() != null) {
			deparseLimit(union.getLimit());
		}
	}

	/** " ORDER BY " and each element through accept(this). */
	public void deparseOrderBy(List<?> orderByElements) {
		buffer.append(" ORDER BY ");
		for (int i = 0; i < orderByElements.size(); i++) {
			if (i > 0) {
				buffer.append(", ");
			}
			((OrderByElement) orderByElements.get(i)).accept(this);
		}
	}

	@Override
	public void visit(OrderByElement orderBy) {
		orderBy.getExpression().accept(expressionVisitor);
		// Ascending order is left implicit, so only DESC is written. A null ordering other than
		// the two constants writes nothing.
		if (!orderBy.isAsc()) {
			buffer.append(" DESC");
		}
		if (orderBy.getNullOrdering() == OrderByElement.NullOrdering.NULLS_FIRST) {
			buffer.append(" NULLS FIRST");
		} else if (orderBy.getNullOrdering() == OrderByElement.NullOrdering.NULLS_LAST) {
			buffer.append(" NULLS LAST");
		}
	}

	/** Writes "?" for parameters itself (not through expressionVisitor). A row count of 0 means no limit. */
	public void deparseLimit(Limit limit) {
		// Two layouts exist. With an offset key the count comes first: offset 5 and count 10 give
		// " LIMIT 10 OFFSET 5". Without one the offset leads: " LIMIT 5, 10". An offset of 0 that
		// is not a parameter is dropped in both layouts, giving " LIMIT 10".
		buffer.append(" LIMIT ");
		if (limit.hasOffsetKey()) {
			writeRowCount(limit);
			if (limit.isOffsetJdbcParameter()) {
				buffer.append(" OFFSET ?");
			} else if (limit.getOffset() != 0) {
				buffer.append(" OFFSET ").append(limit.getOffset());
			}
		} else {
			if (limit.isOffsetJdbcParameter()) {
				buffer.append("?, ");
			} else if (limit.getOffset() != 0) {
				buffer.append(limit.getOffset()).append(", ");
			}
			writeRowCount(limit);
		}
	}

	/**
	 * A parameter takes precedence over a value. A count of 0 is written as the fixed literal
	 * below rather than as 0, so offset 5 with count 0 gives " LIMIT 5, " followed by that
	 * literal.
	 */
	private void writeRowCount(Limit limit) {
		if (limit.isRowCountJdbcParameter()) {
			buffer.append('?');
		} else if (limit.getRowCount() != 0) {
			buffer.append(limit.getRowCount());
		} else {
			buffer.append("18446744073709551615");
		}
	}

	@Override
	public void visit(Table table) {
		// Uses the escaped whole table name. The alias follows after a single space, without AS.
		buffer.append(table.getEscapedWholeTableName());
		if (table.getAlias() != null) {
			buffer.append(' ').append(table.getAlias());
		}
	}

	@Override
	public void visit(SubSelect subSelect) {
		// The body goes back through this visitor, so a nested plain select or union is written
		// inline between the parentheses in the same buffer.
		buffer.append('(');
		subSelect.getSelectBody().accept(this);
		buffer.append(')');
		if (subSelect.getAlias() != null) {
			buffer.append(' ').append(subSelect.getAlias());
		}
	}

	@Override
	public void visit(SubJoin subJoin) {
		// Follows the same separator rule as the joins of a plain select, with the left item
		// included inside the parentheses, e.g. "(a LEFT JOIN b ON x) alias".
		buffer.append('(');
		subJoin.getLeft().accept(this);
		buffer.append(subJoin.getJoin().isSimple() ? ", " : " ");
		deparseJoin(subJoin.getJoin());
		buffer.append(')');
		if (subJoin.getAlias() != null) {
			buffer.append(' ').append(subJoin.getAlias());
		}
	}

	/** The join without its leading separator: the right item alone for a comma join. */
	public void deparseJoin(Join join) {
		// Only the first matching side keyword is written, checked in the order RIGHT, NATURAL,
		// FULL, LEFT, and OUTER takes precedence over INNER. A join flagged both natural and left
		// therefore comes out as "NATURAL JOIN".
		if (!join.isSimple()) {
			if (join.isRight()) {
				buffer.append("RIGHT ");
			} else if (join.isNatural()) {
				buffer.append("NATURAL ");
			} else if (join.isFull()) {
				buffer.append("FULL ");
			} else if (join.isLeft()) {
				buffer.append("LEFT ");
			}
			if (join.isOuter()) {
				buffer.append("OUTER ");
			} else if (join.isInner()) {
				buffer.append("INNER ");
			}
			buffer.append("JOIN ");
		}
		join.getRightItem().accept(this);
		// ON and USING are each written when present, ON first. An empty USING list writes
		// nothing.
		if (join.getOnExpression() != null) {
			buffer.append(" ON ");
			join.getOnExpression().accept(expressionVisitor);
		}
		List<?> using = join.getUsingColumns();
		if (using != null && !using.isEmpty()) {
			buffer.append(" USING (");
			for (int i = 0; i < using.size(); i++) {
				if (i > 0) {
					buffer.append(", ");
				}
				((Expression) using.get(i)).accept(expressionVisitor);
			}
			buffer.append(')');
		}
	}

	@Override
	public void visit(AllColumns allColumns) {
		buffer.append('*');
	}

	@Override
	public void visit(AllTableColumns allTableColumns) {
		// The table part uses the escaped whole name, the same as a table in FROM, but without its
		// alias.
		buffer.append(allTableColumns.getTable().getEscapedWholeTableName()).append(".*");
	}

	@Override
	public void visit(SelectExpressionItem selectExpressionItem) {
		selectExpressionItem.getExpression().accept(expressionVisitor);
		// This alias is written with AS, unlike the aliases of tables, subselects and subjoins.
		if (selectExpressionItem.getAlias() != null) {
			buffer.append(" AS ").append(selectExpressionItem.getAlias());
		}
	}
}
