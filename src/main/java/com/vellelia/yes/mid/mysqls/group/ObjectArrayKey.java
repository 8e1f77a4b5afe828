/*
 * Wraps an object array so it can act as a hash-map key. Equality compares elements pairwise with
 * VarUtil.compare, and the hash combines element hashes by multiplying by 31. The array is stored
 * as given and the hash is cached, so callers must not change the array once the key is in use.
 * Null and empty arrays are equal and both hash to 0.
 */
package com.vellelia.yes.mid.mysqls.group;

import com.vellelia.yes.util.VarUtil;

import java.util.Arrays;

class ObjectArrayKey{
	final Object[] values;
	public ObjectArrayKey(Object[] values) {
		this.values=values;
	}

	private int hashCode=0; 
	@Override
	public int hashCode() {
		// Zero also means "not yet computed", so a key whose real hash is 0 is recomputed on every
		// call.
		if(hashCode!=0) {
			return hashCode;
		}
		int size=values==null?0:values.length;
		if(size==0) {
			return 0;
		}
		// Example: for ["a", null, "b"] the result is (h("a")*31)*31 + h("b"); null elements add
		// nothing.
		int result = values[0] == null ? 0 : values[0].hashCode();
		for (int i = 1; i < size; i++) {
			result *= 31;
			if (values[i] != null) {
				result += values[i].hashCode();
			}

		}
		
		hashCode=result;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if(obj==null||(obj instanceof ObjectArrayKey)==false) {
			return false;
		}
		
		ObjectArrayKey o=(ObjectArrayKey)obj;
		Object[] values0 = this.values;
		Object[] values1 = o.values;
		
		int size0 = values0==null?0:values0.length;
		int size1 = values1==null?0:values1.length;
		if(size0!=size1) {
			return false;
		}else if(size0==0) {
			return true;
		}else {
			for(int i=0;i<size0;i++) {
				Object value0 = values0[i];
				Object value1 = values1[i];
				if(VarUtil.compare(value0, value1)!=0) {
					return false;
				}
			}
			return true;
		}
		
	}
	
	@Override
	public String toString() {
		return Arrays.toString(values);
	}
}
