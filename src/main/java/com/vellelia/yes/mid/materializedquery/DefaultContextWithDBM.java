/*
 * Supplies a DefaultContext, built over a MidVE with null arguments, whose newDBManager returns
 * whatever the wrapped manager's getNewDBManager gives.
 */
package com.vellelia.yes.mid.materializedquery;

import com.vellelia.yes.mid.base.MidVE;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.connection.IDBManager;

class DefaultContextWithDBM extends DefaultContext{
	IDBManager dbm;
	public DefaultContextWithDBM(IDBManager dbm) {
		super(new MidVE(null, null, null));
		this.dbm = dbm;
	}
	@Override
	public IDBManager newDBManager() throws Throwable {
		return dbm.getNewDBManager();
	}
}
