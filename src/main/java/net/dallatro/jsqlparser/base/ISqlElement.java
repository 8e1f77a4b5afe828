/*
 * Combines traversal and query-source binding into one type for each parsed SQL element.
 */
package net.dallatro.jsqlparser.base;

public interface ISqlElement extends ITraversable,ISourceBindable{
}
