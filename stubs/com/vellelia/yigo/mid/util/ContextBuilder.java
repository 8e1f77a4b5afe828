// Stands in for the host platform: builds contexts on the global environment.
package com.vellelia.yigo.mid.util;

import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.base.MidCoreException;
import com.vellelia.yigo.tools.ve.VE;

public class ContextBuilder {
	// A new context with its own DB manager (created on first use).
	public static DefaultContext create() throws Throwable {
		VE ve = VE.getGlobalVE();
		if (ve == null) {
			throw new MidCoreException(0, "The global environment is not set.");
		}
		return new DefaultContext(ve);
	}
}
