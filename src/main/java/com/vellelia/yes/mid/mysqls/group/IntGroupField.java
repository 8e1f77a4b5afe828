/*
 * Integer-valued grouping field: incoming values are converted to Integer (null stays null),
 * captions are the value's text, and setDefaultValues parses a comma-separated list of single
 * numbers or from-to pairs, expanding each pair through the subclass's getValues. getDefaultValues
 * returns that parsed array and throws while none is set.
 */
package com.vellelia.yes.mid.mysqls.group;

import com.vellelia.yigo.common.util.TypeConvertor;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

public abstract class IntGroupField extends GroupField {
	protected int[] defaultValues; 
	
	public IntGroupField(String key) {
		super(key);
	}

	@Override
	public String getCaption(Object groupValue)
			throws Throwable {
		return groupValue.toString();
	}
	public abstract int[] getValues(int fromInt,int toInt);
	@Override
	public Object convertType(Object value) {
		if(value==null) {
			return null;
		}
		return TypeConvertor.toInteger(value);
	}
	
	public int[] getDefaultValues() {
		if(defaultValues==null || defaultValues.length==0) {
			throw new GroupFieldNoDefaultValueException("未设置分库分表字段"+this.key+"的默认值。");
		}
		return defaultValues;
	}
	@Override
	public void setDefaultValues(String sDefaultValues) {
		List<Integer> defaultValueList=new ArrayList<>();
		// Example: "1, 3-5" adds 1, then whatever getValues(3,5) returns. Since '-' splits the
		// item, a negative number such as "-2" yields an empty first part that fails to parse.
		for(String range:sDefaultValues.split(",")) {
			range=range.trim();
			String[] values = range.split("-");
			int[] intValues=new int[values.length];
			int l=values.length;
			for(int i=0;i<l;i++){
				Integer tmp;
				try {
					tmp = Integer.valueOf(values[i]);
				} catch (NumberFormatException e) {
					throw new RuntimeException("设置分库分表字段的默认值"+sDefaultValues+"，解析出错。",e);
				}
				intValues[i]=tmp;
			}
			if(l==1) {
				defaultValueList.add(intValues[0]);
			}else if(l==2) {
				for(int tmp:this.getValues(intValues[0], intValues[1])) {
					defaultValueList.add(tmp);
				}
			}else{
				throw new RuntimeException("设置分库分表字段的默认值"+sDefaultValues+"，解析出错，\"-\"只能连接两个数字。");
			}
		}
		
		this.defaultValues=ArrayUtils.toPrimitive(defaultValueList.toArray(new Integer[defaultValueList.size()]));
	}
}
