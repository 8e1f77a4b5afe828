/*
 * A value range between two bounds, each of which is open or closed; a null bound is unbounded,
 * and a ColumnExp bound is compared only by identity. isIntersect tests overlap with a Point,
 * Points or another Interval of the same data type, so that conditions can be checked for being
 * disjoint.
 */
package com.vellelia.yes.datastruct.metaload;

class Interval extends ValueRange {
	final Object leftValue;
	final boolean isLeftClosed;
	final Object rightValue;
	final boolean isRightClosed; // 是否包含右值

	public Interval(Object leftValue, boolean isLeftClosed, Object rightValue, boolean isRightClosed, int dataType) {
		super(dataType);
		this.leftValue = leftValue;
		this.isLeftClosed = isLeftClosed;
		this.rightValue = rightValue;
		this.isRightClosed = isRightClosed;
	}

	/**
	 * True only for a closed degenerate range such as [5, 5].
	 */
	private boolean isAPoint() {
		if (compare(leftValue, rightValue, dataType) == 0 && isLeftClosed && isRightClosed) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Empty when left exceeds right, or when the two are equal with an open end, as in [7, 3] or
	 * (5, 5]; an unbounded side is never empty.
	 */
	private boolean isInvalidInterval() {
		if (leftValue != null && rightValue != null) {
			int compare = compare(leftValue, rightValue, dataType);
			if (compare > 0 || (compare == 0 && (!isLeftClosed || !isRightClosed))) {
				return true; // 无效区间
			}
		}
		return false;
	}

	@Override
	public boolean isIntersect(ValueRange valueRange) {
		if (valueRange == null) {
			throw new AssertionError("比较错误。");
		}

		if (isInvalidInterval()) { // 本身测是无效区间，忽略
			return false;
		}

		if (dataType != valueRange.dataType) { // 数据类型不一致时报错
			throw new AssertionError("比较类型不一致。");
		}

		if (valueRange instanceof Point) {
			Point point = (Point) valueRange;
			if (point.isNotEqual) {
				// A not-equal point overlaps unless this range is exactly that point: [5, 5]
				// against "not 5" is false, while [5, 6] against it is true.
				return !isAPoint() || compare(leftValue, point.value, dataType) != 0; // 本区间不是单点，或单点与该值不同，则有交集
			} else {
				return isIntersectValue(point.value);
			}
		} else if (valueRange instanceof Points) {
			Points points = (Points) valueRange;
			for (Object value : points.values) {
				if (isIntersectValue(value)) {
					return true;
				}
			}
			return  false;
		} else if (valueRange instanceof Interval) {
			Interval interval = (Interval) valueRange;
			if (interval.isInvalidInterval()) { // 本身测是无效区间，忽略
				return false;
			}

			if (interval.isAPoint()) {
				return isIntersectValue(interval.leftValue);
			} 

			// With column bounds, a different column counts as overlapping; the same column
			// overlaps only when both touching ends are closed.
			if (interval.leftValue instanceof ColumnExp) {
				return interval.leftValue != this.rightValue || (interval.isLeftClosed && isRightClosed); // 认为这种情况有交集，也不算是错误拦截。
			} else if (interval.rightValue instanceof ColumnExp) {
				return interval.rightValue != this.leftValue || (interval.isRightClosed && isLeftClosed); // 认为这种情况有交集，也不算是错误拦截。
			} else if(leftValue instanceof ColumnExp || rightValue instanceof ColumnExp){
				return true; // 认为有交集时，不拦截，而是抛出条件的exception。
			}
			
			// Both ranges are valid here, so sharing an unbounded side guarantees overlap.
			if ((leftValue == null && interval.leftValue == null) || (rightValue == null && interval.rightValue == null)) {
				return true;// 如果某边是无限大，因为前面已经判断了左值小于右值，则肯定相交
			} else if ((leftValue == null && interval.rightValue == null)) {
				// This range is (-inf, r] and the other is [l, +inf). They are disjoint when r <
				// l, or when r == l with either end open: (-inf, 10) and [10, +inf) give false,
				// whereas (-inf, 10] and [10, +inf) give true.
				int compare = compare(rightValue, interval.leftValue, dataType);
				if (compare <= 0 && (compare != 0 || (!isRightClosed || !interval.isLeftClosed))) { // 此条件外都算是有交集
					return false; // A的右端点小于等于B左端点；包含
				} else {
					return true; // A的右端点大于B左端点
				}
			} else if ((rightValue == null && interval.leftValue == null)) { // C上-----------------------|---------
				// C下------- |	------------------------- | A					--- | B
				int compare = compare(leftValue, interval.rightValue, dataType);
				if (compare >= 0 && (compare != 0 || (!isLeftClosed || !interval.isRightClosed))) { // 此条件外都算是有交集
					return false; // B.右端点小于等于 a.左端点；包含
				} else {
					return true; // B.右端点大于 a.左端点；包含
				}
			} else { // B上-----------------------|---------
				// B下------- |	------------------------- | A
				int compareLeftRight = (leftValue == null || interval.rightValue == null) ? -1 : compare(leftValue, interval.rightValue, dataType);
				int compareRightLeft = (rightValue == null || interval.leftValue == null) ? 1 : compare(rightValue, interval.leftValue, dataType); // 20<=X<=40 and X>10 and X<25 这种情况，认为有交集
																							// 只写X>30也不算是错误
				if ((compareLeftRight < 0 && compareRightLeft > 0) || (compareLeftRight == 0 && isLeftClosed && interval.isRightClosed)
						|| (compareRightLeft == 0 && isRightClosed && interval.isLeftClosed)) { // 不在两种情况：包含；小区间左侧落在大区间左端点上，而且左端点闭区间
					return true; // 有交集
				} else {
					return false; // 无交集；
				}
			}
		}

		// Any other ValueRange subclass is rejected.
		throw new AssertionError(new StringBuilder("不支持的类型，").append(valueRange.getClass().getName()).toString());
	}

	/**
	 * A column value matches only when it is the identical object as a closed bound. Otherwise
	 * each present bound is tested: (10, 20] rejects 10 because the left compare gives 0 on an
	 * open end, and accepts 20.
	 */
	private boolean isIntersectValue(Object value) {
		if (value instanceof ColumnExp) {
			return (leftValue == value && isLeftClosed) || (rightValue == value && isRightClosed); // 此处无论是否有交集，都不抛错误。
		} else if(leftValue instanceof ColumnExp || rightValue instanceof ColumnExp){
			return true; //认为有交集时，不拦截，而是抛出条件的exception。
		} else {
			if (leftValue != null) {
				int compareLeft = compare(leftValue, value, dataType);// 小边界
				if (isLeftClosed ? (compareLeft > 0) : (compareLeft >= 0)) { // 不等号的条件，闭区间大于，开区间大于等于
					return false;
				}
			}
			if (rightValue != null) {
				int compareRight = compare(rightValue, value, dataType);// 大边界
				if (isRightClosed ? (compareRight < 0) : (compareRight <= 0)) { // 不等号的条件，闭区间小于，开区间小于等于
					return false;
				}
			}
			return true;
		}
	}

	@Override
	public String toString() {
		// Renders an unbounded side as empty text, so a range from 10 that is open on the left and
		// unbounded on the right prints "(10, " followed by the right bracket.
		return new StringBuilder(isLeftClosed ? "[" : "(").append(leftValue == null ? "" : String.valueOf(leftValue)).append(", ")
				.append(rightValue == null ? "" : String.valueOf(rightValue)).append(isRightClosed ? "]" : ")").toString();
	}
}
