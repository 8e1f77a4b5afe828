package com.vellelia.yes.mid.connection;

/**
 * Tests whether a value falls in a configured group.
 */
interface IGroupValue {
	public boolean isFit(Object value);
}
