/*
 * Holds a replaceable static IMultiDSNInitialization that starts as DefaultMultiDSNInitialization;
 * setINSTANCE swaps in another implementation for later getINSTANCE callers.
 */
package com.vellelia.yes.mid.connection;

import com.vellelia.yes.mid.connection.impl.DefaultMultiDSNInitialization;
import com.vellelia.yes.mid.connection.intf.IMultiDSNInitialization;

public class MultiDSNInitRegister {
	private static IMultiDSNInitialization INSTANCE = new DefaultMultiDSNInitialization();

	public static void setINSTANCE(IMultiDSNInitialization INSTANCE) {
		MultiDSNInitRegister.INSTANCE = INSTANCE;
	}

	public static IMultiDSNInitialization getINSTANCE() {
		return INSTANCE;
	}
}
