package com.vellelia.yes.common.struct;

/**
 * Map keyed by names; names are compared without case and a later put replaces an earlier one.
 */
public class StringHashMap<V> extends HashMapIgnoreCase<V> {
}
