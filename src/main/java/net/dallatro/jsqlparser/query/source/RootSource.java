/*
 * Top node for a whole SELECT statement, with an empty alias. Its only child is built from the
 * statement body, and AbstractSelectSource forwards all result and field queries to that child.
 */
package net.dallatro.jsqlparser.query.source;

import java.sql.SQLException;

import net.dallatro.jsqlparser.statement.select.Select;
import net.dallatro.jsqlparser.statement.select.SelectBody;

public class RootSource extends AbstractSelectSource<Select> {

    public RootSource(Select select) throws SQLException {
	super(select, "");
    }

    @Override
    protected void buildSubSource(Select select) throws SQLException {
	SelectBody selectBody = select.getSelectBody();
	AbstractQuerySource<?> source = QuerySourceFactory.create(selectBody);
	this.addFromSource(source);
    }

}
