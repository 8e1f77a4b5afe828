// Stands in for the host platform: a group of formula functions.
package com.vellelia.yigo.parser;

public abstract class BaseFunImplCluster {
	// {name, implementation} pairs
	public abstract Object[][] getImplTable();
}
