/*
 * Expression nodes: on top of element traversal, accept hands the node to the matching
 * ExpressionVisitor method.
 */
package net.dallatro.jsqlparser.expression;

import net.dallatro.jsqlparser.base.ISourceBindable;
import net.dallatro.jsqlparser.base.ISqlElement;

public interface Expression extends ISqlElement,ISourceBindable {
    void accept(ExpressionVisitor expressionVisitor);
}
