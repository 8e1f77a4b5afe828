/*
 * Holds one value or several values of type T. singleValue is used while there is at most one
 * value, and multiValues once there are two or more. Every shown mutator leaves singleValue null
 * whenever multiValues is set. addValue skips duplicates, while the multi-element array forms of
 * addAllValue append without checking. Iteration, getValue and asList read whichever field is
 * active, and getLongs turns assorted inputs into a Long holder.
 */
package com.vellelia.yes.mid.mysqls.group;

import com.vellelia.yes.common.util.StringUtil;
import com.vellelia.yigo.common.util.TypeConvertor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class OneOrMultiValue<T> implements Iterable<T>, Serializable {

    private static final long serialVersionUID = 1L;
    T singleValue;
    List<T> multiValues;

    public OneOrMultiValue(T value) {
	this.singleValue = value;
    }

    /**
     * An empty array leaves both fields null, so the result is empty.
     */
    public OneOrMultiValue(T[] values) {
	int l = values.length;
	if (l == 1) {
	    this.singleValue = values[0];
	} else if (l > 1) {
	    this.multiValues = new ArrayList<T>(Arrays.asList(values));
	}
    }

    public OneOrMultiValue(List<T> values) {
	int l = values.size();
	if (l == 1) {
	    this.singleValue = values.get(0);
	} else if (l > 1) {
	    this.multiValues = new ArrayList<>(values);
	}
    }

    public OneOrMultiValue() {

    }

    /**
     * Example: on an empty holder, adding 5 sets singleValue to 5. Adding 5 again changes nothing.
     * Adding 7 then moves both into multiValues [5,7] and clears singleValue.
     */
    public void addValue(T value) {
	if (this.multiValues != null) {
	    if (this.multiValues.contains(value) == false) {
		this.multiValues.add(value);
	    }
	} else {
	    if (this.singleValue == null) {
		this.singleValue = value;
	    } else {
		if (this.singleValue.equals(value) == false) {
		    this.multiValues = new ArrayList<>();
		    this.multiValues.add(this.singleValue);
		    this.multiValues.add(value);
		    this.singleValue = null;
		}
	    }
	}

    }

    /**
     * Ints are boxed to Integer and cast unchecked to T, so this only fits Integer holders. For
     * example, with singleValue 3, adding [3,4] gives [3,3,4], while a one-element array goes
     * through addValue and is deduplicated.
     */
    @SuppressWarnings("unchecked")
    public void addAllValue(int[] values) {
	int l = values.length;
	if (l == 1) {
	    this.addValue((T) Integer.valueOf(values[0]));
	} else if (l > 1) {
	    if (this.multiValues == null) {
		this.multiValues = new ArrayList<>(values.length);
		// keep an existing single value when switching to multiple values
		if (this.singleValue != null) {
		    this.multiValues.add(this.singleValue);
		    this.singleValue = null;
		}
	    }
	    for (Integer value : values) {
		this.multiValues.add((T) value);
	    }
	}
    }

    public void addAllValue(T[] values) {
	int l = values.length;
	if (l == 1) {
	    this.addValue(values[0]);
	} else if (l > 1) {
	    if (this.multiValues == null) {
		this.multiValues = new ArrayList<T>();
		// keep an existing single value when switching to multiple values
		if (this.singleValue != null) {
		    this.multiValues.add(this.singleValue);
		    this.singleValue = null;
		}
		this.multiValues.addAll(Arrays.asList(values));
	    } else {
		this.multiValues.addAll(Arrays.asList(values));
	    }
	}
    }

    public void addAllValue(OneOrMultiValue<T> values) {
	for (T value : values) {
	    this.addValue(value);
	}
    }

    /**
     * Dropping from two values back to one restores the single form. Example: [5,7] minus 7 leaves
     * singleValue 5 and multiValues null.
     */
    public boolean removeValue(T value) {
	if (this.multiValues != null) {
	    boolean result = this.multiValues.remove(value);
	    if (result) {
		if (this.multiValues.size() == 1) {
		    this.singleValue = this.multiValues.get(0);
		    this.multiValues = null;
		}
	    }
	    return result;
	} else {
	    if (this.singleValue != null && this.singleValue.equals(value)) {
		this.singleValue = null;
		return true;
	    }
	}
	return false;
    }

    public boolean isSingleValue() {
	if (this.multiValues == null) {
	    return true;
	} else {
	    return false;
	}
    }

    public int getValueCount() {
	int result;
	if (this.multiValues != null) {
	    result = this.multiValues.size();
	} else {
	    result = this.singleValue != null ? 1 : 0;
	}
	return result;

    }

    /**
     * Throws on a null result, which covers an empty holder and any index other than 0 in single
     * form. In list form, an out-of-range index throws from the list itself.
     */
    public T getValue(int index) {
	T result = null;
	if (this.isSingleValue()) {
	    if (index == 0) {
		result = singleValue;
	    }
	} else {
	    result = this.multiValues.get(index);
	}
	if (result == null) {
	    throw new RuntimeException("值未取到。");
	}
	return result;
    }

    public boolean isEmpty() {
	if (this.singleValue == null && this.multiValues == null) {
	    return true;
	} else {
	    return false;
	}
    }

    /**
     * A holder is converted element by element with TypeConvertor.toLong. An Object[] is cast
     * element by element, so its items must already be Long. Any other non-null value is kept only
     * when StringUtil.isNumeric accepts it; otherwise the result is empty.
     */
    @SuppressWarnings("unchecked")
    public static OneOrMultiValue<Long> getLongs(Object value) {
	if (value instanceof OneOrMultiValue) {
	    OneOrMultiValue<Long> result = new OneOrMultiValue<Long>();
	    for (Object tmp : (OneOrMultiValue<Object>) value) {
		result.addValue(TypeConvertor.toLong(tmp));
	    }
	    return result;
	} else if (value instanceof Object[]) {
	    OneOrMultiValue<Long> result = new OneOrMultiValue<Long>();
	    for (Object tmp : (Object[]) value) {
		result.addValue((Long) tmp);
	    }
	    return result;
	} else {
	    OneOrMultiValue<Long> result = new OneOrMultiValue<Long>();
	    if (value != null) {
		if (StringUtil.isNumeric(value)) {
		    result.addValue(TypeConvertor.toLong(value));
		}
	    }
	    return result;
	}
    }

    public T getSingleValue() {
	return singleValue;
    }

    /**
     * In list form this returns the live internal list, so edits through it change this holder.
     * The single form gets a new one-element list, and an empty holder gives null.
     */
    public List<T> asList() {
	if (this.multiValues != null) {
	    return this.multiValues;
	} else {
	    if (this.singleValue != null) {
		List<T> result = new ArrayList<>();
		result.add(singleValue);
		return result;
	    }
	}
	return null;
    }

    @Override
    public String toString() {
	if (this.singleValue != null) {
	    return this.singleValue.toString();
	} else if (this.multiValues != null) {
	    return this.multiValues.toString();
	} else {
	    return "null";
	}
    }

    @Override
    public Iterator<T> iterator() {
	// hasNext rereads the count on each call, and next delegates to getValue by position.
	return new Iterator<T>() {
	    int pos = 0;

	    @Override
	    public boolean hasNext() {
		if (pos < OneOrMultiValue.this.getValueCount()) {
		    return true;
		} else {
		    return false;
		}
	    }

	    @Override
	    public T next() {
		T result = OneOrMultiValue.this.getValue(pos);
		pos++;
		return result;
	    }
	};
    }

    /**
     * Uses equals and contains, so types must match: Integer 1 is not found in a holder of Long 1.
     */
    public boolean hasValue(Object valueNoNull) {
	if (this.singleValue != null) {
	    return this.singleValue.equals(valueNoNull);
	} else if (this.multiValues != null) {
	    return this.multiValues.contains(valueNoNull);
	} else {
	    return false;
	}
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean equals(Object obj) {
	if (obj == null || (obj instanceof OneOrMultiValue<?>) == false) {
	    return false;
	}

	OneOrMultiValue<Object> other = (OneOrMultiValue<Object>) obj;
	if (this.getValueCount() != other.getValueCount()) {
	    return false;
	}

	for (T t : this) {
	    if (other.hasValue(t) == false) {
		return false;
	    }
	}

	return true;
    }

    @Override
    public int hashCode() {
	// equals ignores order and only requires the same count, so the hash rests on the count
	return this.getValueCount();
    }

}
