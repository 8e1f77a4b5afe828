/*
 * Expands a year range into every year in it; when the requested span is wider than the defaults'
 * span, ends beyond the first or last default are pulled in, so defaults 2018 to 2022 turn 2000 to
 * 2030 into 2018 to 2022.
 */
package com.vellelia.yes.mid.mysqls.group;

public class YearGroupField extends IntGroupField {

	public YearGroupField(String key) {
		super(key);
	}

	@Override
	public int[] getValues(int start, int end) {
		if (defaultValues != null && end - start > defaultValues[defaultValues.length - 1] - defaultValues[0]) {
			if (start < defaultValues[0]) {
				start = Integer.min(defaultValues[0], end);
			}
			
			if (end > defaultValues[defaultValues.length - 1]) {
				end = Integer.max(defaultValues[defaultValues.length - 1], start);
			}
		}
		
		int[] result = new int[end - start + 1];
		for (int i = start; i <= end; i++) {
			result[i - start] = i;
		}
		
		return result;
	}
}
