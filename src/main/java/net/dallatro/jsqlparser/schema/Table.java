package net.dallatro.jsqlparser.schema;

import net.dallatro.jsqlparser.base.AbstractSqlElement;
import net.dallatro.jsqlparser.statement.select.FromItem;
import net.dallatro.jsqlparser.statement.select.FromItemVisitor;
import net.dallatro.jsqlparser.statement.select.Join;

/**
 * A table as from item or as column qualifier. The name is kept without its quoting characters, which
 * are printed again; the alias keeps them and is null when absent. Printed without AS before the alias (Oracle rejects it).
 */
public class Table extends AbstractSqlElement implements FromItem {

	private String schemaName;
	private String name;
	private String alias;
	private Join join;
	private String keyWordEscapeStart;
	private String keyWordEscapeEnd;

	public Table() {
	}

	public Table(String schemaName, String name) {
		this.schemaName = schemaName;
		this.name = name;
	}

	@Override
	public void accept(FromItemVisitor fromItemVisitor) {
		fromItemVisitor.visit(this);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSchemaName() {
		return schemaName;
	}

	public void setSchemaName(String schemaName) {
		this.schemaName = schemaName;
	}

	@Override
	public String getAlias() {
		return alias;
	}

	@Override
	public void setAlias(String alias) {
		this.alias = alias;
	}

	/** The alias when there is one, else the name (null for the empty qualifier of a bare column). */
	public String getAliasName() {
		if (alias != null && alias.trim().length() > 0)
			return alias;
		return name;
	}

	/** schema.name or name; null when there is no name. */
	public String getWholeTableName() {
		if (name == null)
			return null;
		if (schemaName != null && schemaName.length() > 0)
			return schemaName + "." + name;
		return name;
	}

	public void setKeyWordEscape(String start, String end) {
		this.keyWordEscapeStart = start;
		this.keyWordEscapeEnd = end;
	}

	@Override
	public void setJoin(Join join) {
		this.join = join;
	}

	public Join getJoin() {
		return join;
	}

	/** getWholeTableName() with the name in the quotes it was written with. */
	public String getEscapedWholeTableName() {
		String whole = getWholeTableName();
		if (whole != null && keyWordEscapeStart != null) {
			whole = (schemaName != null && schemaName.length() > 0 ? schemaName + "." : "") + keyWordEscapeStart + name + keyWordEscapeEnd;
		}
		return whole;
	}

	@Override
	public String toString() {
		String whole = getEscapedWholeTableName();
		return (whole == null ? "" : whole) + (alias != null ? " " + alias : "");
	}
}
