/*
 * Tests an integer against a group field's configured values, parsed on first use from a
 * comma-separated string whose items are single numbers or inclusive ranges joined by "-". For
 * "1,3,10-20", values becomes [1, 3] and betweens one range 10 to 20, so 15 fits and 5 does not.
 * isFit(Object) converts its argument with TypeConvertor.toInteger first.
 */
package com.vellelia.yes.mid.connection;

import com.vellelia.yes.mid.mysqls.group.IntGroupField;
import com.vellelia.yigo.common.util.TypeConvertor;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

class GroupIntValue implements IGroupValue{

	final IntGroupField groupField;
	final String defValue;
	private volatile boolean parsed = false;
	int[] values;
	BetweenIntValue[] betweens;

	GroupIntValue(IntGroupField groupField, String defValue) {
		this.groupField = groupField;
		this.defValue = defValue;
	}	
	
	/**
	 * parsed is written last, so values and betweens are assigned before the volatile flag says
	 * they are ready.
	 */
	private void ensureParse() {
		if(!parsed) {
			List<Integer> valueList = new ArrayList<Integer>();
			List<BetweenIntValue> betweenIntValueList = new ArrayList<BetweenIntValue>();
			String[] ranges = defValue.split(",");
			for(String range : ranges) {
				range = range.trim();
				if(range.isEmpty()) {
					continue;
				}
				// String.split drops trailing empty parts, so "5-" counts as the single value 5,
				// while "-5" yields an empty first part and a parse error.
				String[] values = range.split("-");
				int count =values.length;
				int[] intValues = new int[count];
				for(int i = 0; i < count; i++) {
					Integer tmp;
					try {
						// Integer.valueOf does not trim, so "1 - 3" fails on "1 " even though the
						// whole item was trimmed.
						tmp = Integer.valueOf(values[i]);
					}catch(NumberFormatException e) {
						throw new RuntimeException("application.yml多数据源配置错误，分组字段的值" + defValue +"，解析出错。", e);
					}
					intValues[i] = tmp;
				}
				if(count==1) {
					valueList.add(intValues[0]);
				}else if(count==2) {
					// Bounds are taken in written order, so "20-10" matches nothing.
					BetweenIntValue between = new BetweenIntValue(intValues[0], intValues[1]);
					betweenIntValueList.add(between);
				}else {
					throw new RuntimeException("application.yml多数据源配置错误，分组字段的值" + defValue +"，解析出错，\"-\"只能连接两个数字。");
				}
			}
			this.values = ArrayUtils.toPrimitive(valueList.toArray(new Integer[valueList.size()]));
			this.betweens = betweenIntValueList.toArray(new BetweenIntValue[betweenIntValueList.size()]);
			parsed = true;
		}
	}
	
	public boolean isFit(int value) {
		ensureParse();
		
		if(ArrayUtils.contains(values, value)) {
			return true;
		}
		
		for(BetweenIntValue between : betweens) {
			if(between.isFit(value)) {
				return true;
			}
		}
		
		return false;
	}
	
	public boolean isFit(Object value) {
		return this.isFit(TypeConvertor.toInteger(value).intValue());
	}
	
	public String toString() {
		return this.defValue;
	}

}
