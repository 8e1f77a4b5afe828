/*
 * Represents a UNION. Each plain select becomes a child source under a positional key, and the
 * first one is recorded as primarySource. The union's ORDER BY list is kept as a QueryOrderby
 * owned by the union. The union passes an empty alias to its parent class.
 */
package net.dallatro.jsqlparser.query.source;

import java.sql.SQLException;
import java.util.Iterator;

import net.dallatro.jsqlparser.query.source.part.QueryOrderby;
import net.dallatro.jsqlparser.statement.select.PlainSelect;
import net.dallatro.jsqlparser.statement.select.Union;

public class UnionSource extends AbstractSelectSource<Union> {

	private QueryOrderby orderby = null;

	public UnionSource(Union item) throws SQLException {
		super(item, "");
	}

	@Override
	protected void buildSubSource(Union item) throws SQLException {
		boolean bFirst = true;
		for (Iterator<?> it = item.getPlainSelects().iterator(); it.hasNext();) {
			PlainSelect plain = (PlainSelect) it.next();
			AbstractQuerySource<?> fromSource = QuerySourceFactory.create(plain);
			addFromSource(fromSource);
			if (bFirst) {
				primarySource = fromSource;
				bFirst = false;
			}
		}
		setOrderby(new QueryOrderby(item.getOrderByElements(), this));
	}

	protected void setOrderby(QueryOrderby orderby) {
		this.orderby = orderby;
	}

	public QueryOrderby getOrderby() {
		return this.orderby;
	}
	
	@Override
	public void addFromSource(AbstractQuerySource<?> fromSource) {
		// Keys come from the map's current size, so three selects are stored as UNION_0, UNION_1
		// and UNION_2 in insertion order. Each child gets this union as its parent.
		int index = ensureMapSourceFromBlocks().size();
		ensureMapSourceFromBlocks().put("UNION_" + index, fromSource);
		fromSource.setParentSource(this);
	}

}
