package com.vellelia.yes.parser;

/**
 * Base of the function implementations registered by a function cluster.
 */
public abstract class BaseFunImpl implements IFunImpl {
}
