package net.dallatro.jsqlparser.statement.select;

import java.util.List;

import net.dallatro.jsqlparser.base.AbstractSqlElement;
import net.dallatro.jsqlparser.base.IElementVisitor;

/**
 * SELECT ... UNION [ALL] SELECT ... One all flag for the whole chain. ORDER BY / LIMIT after the last
 * branch belong to the union; a branch with its own ORDER BY or LIMIT is printed in parentheses.
 */
@SuppressWarnings("rawtypes")
public class Union extends AbstractSqlElement implements SelectBody {

	private List plainSelects;
	private List orderByElements;
	private Limit limit;
	private boolean distinct;
	private boolean all;

	@Override
	public void accept(SelectVisitor selectVisitor) {
		selectVisitor.visit(this);
	}

	public List getPlainSelects() {
		return plainSelects;
	}

	public void setPlainSelects(List list) {
		plainSelects = list;
	}

	public List getOrderByElements() {
		return orderByElements;
	}

	public void setOrderByElements(List orderByElements) {
		this.orderByElements = orderByElements;
	}

	public Limit getLimit() {
		return limit;
	}

	public void setLimit(Limit limit) {
		this.limit = limit;
	}

	public boolean isAll() {
		return all;
	}

	public void setAll(boolean all) {
		this.all = all;
	}

	/** UNION DISTINCT was written (printed as plain UNION). */
	public boolean isDistinct() {
		return distinct;
	}

	public void setDistinct(boolean distinct) {
		this.distinct = distinct;
	}

	/** Whether a branch must be printed in parentheses. */
	public static boolean needBrackets(PlainSelect plainSelect) {
		return plainSelect.getLimit() != null
				|| (plainSelect.getOrderByElements() != null && !plainSelect.getOrderByElements().isEmpty());
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		if (plainSelects != null) {
			for (int i = 0; i < plainSelects.size(); i++) {
				if (i > 0)
					sb.append(all ? " UNION ALL " : " UNION ");
				PlainSelect select = (PlainSelect) plainSelects.get(i);
				if (needBrackets(select))
					sb.append('(').append(select).append(')');
				else
					sb.append(select);
			}
		}
		sb.append(PlainSelect.orderByToString(orderByElements));
		if (limit != null)
			sb.append(limit);
		return sb.toString();
	}

	@Override
	public void traversalChildren(IElementVisitor visitor) {
		PlainSelect.traversalList(plainSelects, visitor);
		PlainSelect.traversalList(orderByElements, visitor);
		if (limit != null)
			limit.traversal(visitor);
	}
}
