/*
 * Holds an immutable start and end pair of any type, both fixed at construction.
 */
package com.vellelia.yes.mid.mysqls.sql;

class BetweenValue<T>{
	final T start;
	final T end;
	BetweenValue(T start, T end){
		this.start = start;
		this.end = end;
	}
}
