package com.vellelia.yes.common.struct;

/**
 * Case-insensitive map for lookups; same contract as HashMapIgnoreCase.
 */
public class HashMapIgnoreCaseFastGet<V> extends HashMapIgnoreCase<V> {
}
