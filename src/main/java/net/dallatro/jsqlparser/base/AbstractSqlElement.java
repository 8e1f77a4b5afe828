/*
 * Base for parsed SQL elements: it holds the bound query source and runs a visitor walk in which
 * visit(this) returning true lets traversalChildren descend into child elements.
 */
package net.dallatro.jsqlparser.base;

import net.dallatro.jsqlparser.query.source.AbstractQuerySource;

public abstract class AbstractSqlElement implements ISqlElement{

	private AbstractQuerySource<?> source = null;


	@Override
	public void bindQuerySource(AbstractQuerySource<?> source) {
		this.source = source;
	}

	@Override
	public AbstractQuerySource<?> getQuerySource() {
		return source;
	}
	
	/**
	 * traversal for visitor 
	 */
	public void traversal(IElementVisitor sqlElementVisitor){
		if(sqlElementVisitor.visit(this)){
			traversalChildren(sqlElementVisitor);
		}
	}
	
    /**
     * Subclasses override this to visit their children; the default has no children, so the walk
     * stops here.
     */
    public void traversalChildren(IElementVisitor sqlElementVisitor){
    	
    }
}
