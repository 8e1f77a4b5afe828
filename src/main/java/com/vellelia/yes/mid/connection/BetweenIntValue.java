/*
 * Inclusive integer range: for 1 to 5, isFit(5) is true and isFit(6) false.
 */
package com.vellelia.yes.mid.connection;

class BetweenIntValue {
	final int start;
	final int end;
	
	BetweenIntValue(int start, int end) {
		this.start = start;
		this.end = end;
	}
	
	public boolean isFit(int value) {
		if(value < start || value > end) {
			return false;
		}
		return true;
	}
}
