// Stands in for the host platform: a value that defines the formula operators itself.
package com.vellelia.yigo.parser;

public interface ICustomObject {
	// this op value
	Object leftPlus(Object value);

	Object leftSub(Object value);

	Object leftMul(Object value);

	Object leftDiv(Object value);

	Object leftStrcat(Object value);

	// value op this
	Object rightPlus(Object value);

	Object rightSub(Object value);

	Object rightMul(Object value);

	Object rightDiv(Object value);

	Object rightStrcat(Object value);
}
