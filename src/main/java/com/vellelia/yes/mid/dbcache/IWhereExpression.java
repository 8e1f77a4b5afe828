package com.vellelia.yes.mid.dbcache;

/**
 * A condition the request cache can evaluate on its cached rows.
 */
public interface IWhereExpression {
}
