/*
 * Lists every calendar date between two bounds, both inclusive, with each date written as a
 * yyyymmdd integer.
 */
package com.vellelia.yes.mid.mysqls.group;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

public class DateGroupField extends IntGroupField {
	public DateGroupField(String key) {
		super(key);
	}

	@Override
	public int[] getValues(int from, int to) {
		// When the requested span is wider than the span from the first to the last default value,
		// each bound outside that span is pulled in to it without crossing the other bound.
		if (defaultValues != null) {
			if (to - from > defaultValues[defaultValues.length - 1] - defaultValues[0]) {
				if (from < defaultValues[0]) {
					from = Integer.min(defaultValues[0], to);
				}
				if (to > defaultValues[defaultValues.length - 1]) {
					to = Integer.max(defaultValues[defaultValues.length - 1], from);
				}
			}
		}

		int current = from;
		int currentYear = from / 10000;
		int currentMonth = from / 100 % 100;
		int currentDay = from % 100;

		int fromYear = to / 10000;
		int fromMonth = to / 100 % 100;
		int fromDay = to % 100;
		// Capacity estimate only; the list grows if the estimate is short.
		int estimateCount = (fromYear - currentYear) * 366 + (fromMonth - currentMonth) * 31
				+ (fromDay - currentDay) + 12;

		List<Integer> dateList = new ArrayList<>(estimateCount);
		while (current <= to) {
			dateList.add(current);
			// Steps one day inside a month; at month end it moves to the 1st of the next month or
			// year. Example: 20240228 goes to 20240229 because 2024 is a leap year, then to
			// 20240301; 20230228 goes straight to 20230301.
			if (currentDay < days[currentMonth - 1]) {
				current++;
				currentDay++;
				continue;
			}

			if (currentMonth == 2 && currentDay == 28) {
				if ((currentYear % 4 == 0 && currentYear % 100 != 0) || currentYear % 400 == 0) {
					current++;
					currentDay++;
					continue;
				}

				currentMonth = 3;
				currentDay = 1;
				current = currentYear * 10000 + currentMonth * 100 + currentDay;
				continue;
			}

			if (currentMonth < 12) {
				currentMonth++;
				currentDay = 1;
				current = currentYear * 10000 + currentMonth * 100 + currentDay;
				continue;
			}

			currentYear++;
			currentMonth = 1;
			currentDay = 1;
			current = currentYear * 10000 + currentMonth * 100 + currentDay;
		}

		return ArrayUtils.toPrimitive(dateList.toArray(new Integer[dateList.size()]));
	}

	private static int[] days = new int[] { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };
}
