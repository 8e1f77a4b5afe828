package com.vellelia.yes.common.struct;

import java.util.LinkedHashMap;

/**
 * Case-insensitive map that iterates in insertion order.
 */
public class LinkedHashMapIgnoreCase<V> extends HashMapIgnoreCase<V> {
	public LinkedHashMapIgnoreCase() {
		super(new LinkedHashMap<>());
	}
}
