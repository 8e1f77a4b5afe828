/*
 * Expands a period range into a list of period codes, first clamping the range to the defaults'
 * span the same way year fields do.
 */
package com.vellelia.yes.mid.mysqls.group;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

public class YearMonthGroupField extends IntGroupField {

	public YearMonthGroupField(String key) {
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

		// The year is taken as code/1000 and the month as code%100; the month steps up to 17 and
		// then rolls to month 0 of the next year, so 2019016 to 2020001 yields 2019016, 2019017,
		// 2020000, 2020001.
		int current = start;
		int currentYear = start / 1000;
		int currentMonth = start % 100;
		int endYear = end / 1000;
		int endMonth = end % 100;

		// The estimate only sets the list's initial capacity.
		int estimateCount = (endYear - currentYear) * 17 + (endMonth - currentMonth) + 1;
		List<Integer> periodList = new ArrayList<Integer>(estimateCount);

		while (current <= end) {
			periodList.add(current);
			if (currentMonth < 17) {
				currentMonth++;
				current = currentYear * 1000 + currentMonth;
			} else {
				currentYear++;
				currentMonth = 0;
				current = currentYear * 1000 + currentMonth;
			}
		}
		
		return ArrayUtils.toPrimitive(periodList.toArray(new Integer[periodList.size()]));
	}

}
