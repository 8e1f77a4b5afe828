package net.dallatro.jsqlparser.base;

/**
 * Called for every element of a traversal: true descends into the element's children, false skips them.
 */
@FunctionalInterface
public interface IElementVisitor {
	boolean visit(ISqlElement element);
}
