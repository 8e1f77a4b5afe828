/*
 * Models a parenthesized join used as a single from item: a left item, the join inside the
 * parentheses and an optional alias. It prints as (left join) alias and walks the left item before
 * the join.
 */
package net.dallatro.jsqlparser.statement.select;

import net.dallatro.jsqlparser.base.AbstractSqlElement;
import net.dallatro.jsqlparser.base.IElementVisitor;

/** ( left join ) [alias]. getJoin/setJoin mean the join inside the parentheses. */
public class SubJoin extends AbstractSqlElement implements FromItem {

	private FromItem left;
	private Join join;
	private String alias;

	@Override
	public void accept(FromItemVisitor fromItemVisitor) {
		fromItemVisitor.visit(this);
	}

	public FromItem getLeft() {
		return left;
	}

	public void setLeft(FromItem l) {
		left = l;
	}

	public Join getJoin() {
		return join;
	}

	@Override
	public void setJoin(Join j) {
		join = j;
	}

	@Override
	public String getAlias() {
		return alias;
	}

	@Override
	public void setAlias(String alias) {
		this.alias = alias;
	}

	@Override
	public String toString() {
		// Example: left t1, a join whose text is JOIN t2 ON x and alias s give "(t1 JOIN t2 ON x)
		// s"; the alias has no AS.
		return "(" + left + " " + join + ")" + (alias != null ? " " + alias : "");
	}

	@Override
	public void traversalChildren(IElementVisitor visitor) {
		// The alias is not visited.
		if (left != null)
			left.traversal(visitor);
		if (join != null)
			join.traversal(visitor);
	}
}
