/*
 * Long-valued grouping field: values are converted to Long (null stays null), captions use
 * toString, and subclasses supply getValues for a from-to range.
 */
package com.vellelia.yes.mid.mysqls.group;

import com.vellelia.yigo.common.util.TypeConvertor;

public abstract class LongGroupField extends GroupField {
	
	public LongGroupField(String key) {
		super(key);
	}

	@Override
	public String getCaption(Object groupValue)
			throws Throwable {
		return groupValue.toString();
	}

	public abstract Long[] getValues(Long fromInt, Long toInt);

	@Override
	public Object convertType(Object value) {
		if(value==null) {
			return null;
		}
		return TypeConvertor.toLong(value);
	}
}
