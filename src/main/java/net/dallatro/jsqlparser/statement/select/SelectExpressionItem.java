/*
 * Represents one expression entry of a select list with its optional alias, and works out the
 * label a result set would use for it. The assistCol flag marks entries added by the splitter and
 * is read by PlainSelect.getAssistCols, but it is never printed.
 */
package net.dallatro.jsqlparser.statement.select;

import net.dallatro.jsqlparser.base.AbstractSqlElement;
import net.dallatro.jsqlparser.base.IElementVisitor;
import net.dallatro.jsqlparser.expression.Expression;
import net.dallatro.jsqlparser.schema.Column;

/** expression [AS alias]; the alias keeps its quoting characters, null when absent. */
public class SelectExpressionItem extends AbstractSqlElement implements SelectItem {

	private Expression expression;
	private String alias;
	// Not printed: a helper column the splitter appended.
	private boolean assistCol = false;

	public SelectExpressionItem() {
	}

	public SelectExpressionItem(Expression expression) {
		this.expression = expression;
	}

	@Override
	public void accept(SelectItemVisitor selectItemVisitor) {
		selectItemVisitor.visit(this);
	}

	public Expression getExpression() {
		return expression;
	}

	public void setExpression(Expression expression) {
		this.expression = expression;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String string) {
		alias = string;
	}

	public boolean isAssistCol() {
		return assistCol;
	}

	public void setAssistCol(boolean assistCol) {
		this.assistCol = assistCol;
	}

	/** The label the database gives this column: the bare alias, else the column name, else the text. */
	public String getColumnNameInResultSet() {
		// An empty alias is treated as absent. Example: alias `total` gives total; a Column with
		// no alias gives its column name; a + 1 with no alias gives its printed text.
		if (alias != null && alias.length() > 0)
			return unquote(alias);
		if (expression instanceof Column)
			return ((Column) expression).getColumnName();
		return String.valueOf(expression);
	}

	private static String unquote(String name) {
		// Strips one pair of matching backticks, double quotes, square brackets or single quotes;
		// mismatched ends and one-character names are returned unchanged, and inner doubled quotes
		// are left as they are.
		if (name.length() >= 2) {
			char first = name.charAt(0), last = name.charAt(name.length() - 1);
			if ((first == '`' && last == '`') || (first == '"' && last == '"') || (first == '[' && last == ']')
					|| (first == '\'' && last == '\''))
				return name.substring(1, name.length() - 1);
		}
		return name;
	}

	@Override
	public String toString() {
		// The alias is printed after AS with its quoting as stored.
		return expression + (alias != null ? " AS " + alias : "");
	}

	@Override
	public void traversalChildren(IElementVisitor visitor) {
		if (expression != null)
			expression.traversal(visitor);
	}
}
