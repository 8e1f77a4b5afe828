package com.vellelia.yes.util;

import com.vellelia.yes.common.struct.RefObject;

/**
 * Out parameter that starts empty.
 */
public class RefParameter<T> extends RefObject<T> {
	public RefParameter() {
		super(null);
	}
}
