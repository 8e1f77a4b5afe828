/*
 * Base for a source that forwards every result, field and no-split query to one child, its primary
 * source. The superclass constructor builds the children first. Then primarySource is set to the
 * first child in map order, so buildSubSource overrides must add at least one child, because
 * getPrimaySource reads mapFromSources without a null check.
 */
package net.dallatro.jsqlparser.query.source;

import com.vellelia.yes.mid.mysqls.sql.Field;

import java.sql.SQLException;
import java.util.List;

import net.dallatro.jsqlparser.base.AbstractSqlElement;
import net.dallatro.jsqlparser.base.ISourceBindable;

public abstract class AbstractSelectSource<T extends ISourceBindable> extends AbstractQuerySource<T> {

    protected AbstractQuerySource<?> primarySource = null;

    public AbstractSelectSource(T sqlItem, String alias) throws SQLException {
	super(sqlItem, alias);
	primarySource = this.getPrimaySource();
    }

    /**
     * Returns the first child in iteration order, or null for an empty map.
     */
    private AbstractQuerySource<?> getPrimaySource() {
	for (AbstractQuerySource<?> subSource : this.mapFromSources.values()) {
	    return subSource;
	}
	return null;
    }

    @Override
    public List<Field> getResultFields() throws Throwable {
	return primarySource.getResultFields();
    }

    @Override
    public boolean isResultColumn(String columnName) {
	return primarySource.isResultColumn(columnName);
    }

    @Override
    public Field getField(String columnName) throws SQLException {
	return primarySource.getField(columnName);
    }

    @Override
    public List<Field> getAllFields() throws Throwable {
	return primarySource.getAllFields();
    }

    @Override
    public AbstractSqlElement getResultItem(String columnName, String alias) {
	return primarySource.getResultItem(columnName, alias);
    }

    @Override
    public AbstractSqlElement getResultItemInSubSources(String columnName) {
	return this.primarySource.getResultItemInSubSources(columnName);
    }

    @Override
    public boolean isNoSplit() {
	return this.primarySource.isNoSplit();
    }

    /**
     * Clears the tree through super and then drops the forwarding target.
     */
    @Override
    public void clearAll() {
	super.clearAll();
	this.primarySource = null;
    }

}
