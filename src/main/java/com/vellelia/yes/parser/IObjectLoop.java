package com.vellelia.yes.parser;

/**
 * Iterates an object in a loop construct.
 */
public interface IObjectLoop {
	boolean hasNext() throws Throwable;

	Object next() throws Throwable;
}
