/*
 * Contract for setting up the data sources and switching the active one by name.
 */
package com.vellelia.yes.mid.connection.intf;

public interface IMultiDSNInitialization {

	public void initDSNS() throws Throwable;
	public void doChange(String dsn) throws Throwable;
}
