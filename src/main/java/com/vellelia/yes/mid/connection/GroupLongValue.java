/*
 * Tests a long value against a group field's list of discrete values, parsed once under
 * double-checked locking with the group field's own type conversion. isFit(Object) converts its
 * argument with TypeConvertor.toLong before comparing.
 */
package com.vellelia.yes.mid.connection;

import com.vellelia.yes.mid.mysqls.group.GroupField;
import com.vellelia.yigo.common.util.TypeConvertor;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

class GroupLongValue implements IGroupValue {
	final GroupField groupField;
	final String defValue;
	private volatile boolean parsed = false;
	Long[] values;
	
	GroupLongValue(GroupField groupField, String defValue) {
		this.groupField = groupField;
		this.defValue = defValue;
	}
	
	private void ensureParse() {
		if(!parsed) {
			synchronized(this) {
				if(!parsed) {
					List<Long> valueList = new ArrayList<Long>();
					String[] values = defValue.split(",");
					for(String value : values) {
						Long tmp;
						try {
							// Each comma part goes untrimmed to convertType; a result that is not
							// a Long fails the cast and, like a conversion error, becomes the
							// configuration error.
							tmp = (Long) groupField.convertType(value);
						}catch(Throwable e) 	{
							throw new RuntimeException("application.yml多数据源配置错误，分组字段的值" + defValue +"解析出错，注意只支持离散的值。", e);
						}
						valueList.add(tmp);
					}
					this.values = valueList.toArray(new Long[valueList.size()]);
					parsed = true;
				}
			}
		}
	}
	
	public boolean isFit(Long value) {
		ensureParse();
		
		// Matching uses equals, so a Long 5 matches a configured 5.
		if(ArrayUtils.contains(values, value)) {
			return true;
		}
		
		return false;
	}
	
	public boolean isFit(Object value) {
		return this.isFit(TypeConvertor.toLong(value));
	}
	
	public String toString() {
		return this.defValue;
	}

}
