package com.vellelia.yes.mid.connection.dbmanager;

/**
 * Arguments of a prepared statement, 0-based.
 */
public interface QueryArguments {
	int size();

	Object get(int index);

	// Whether getType gives the data type of each argument.
	boolean supportType();

	// Data type (1001...) of an argument, -1 when unknown.
	int getType(int index);
}
