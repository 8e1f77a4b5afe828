package com.vellelia.yes.common.struct;

/**
 * Holder of one value, used as an out parameter.
 */
public class RefObject<T> {
	private T value;

	public RefObject(T value) {
		this.value = value;
	}

	public T getValue() {
		return value;
	}

	public void setValue(T value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
