package com.vellelia.yes.base;

import com.vellelia.yigo.mid.base.DefaultContext;

/**
 * Hook run when the server starts.
 */
public interface IStartListener {
	void invoke(DefaultContext context) throws Throwable;
}
