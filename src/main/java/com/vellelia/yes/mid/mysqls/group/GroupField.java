/*
 * Base for group fields, each identified by a key; subclasses convert raw values, build captions
 * and parse default values from a string.
 */
package com.vellelia.yes.mid.mysqls.group;

public abstract class GroupField {

	/**
	 * Shared marker object for an undefined value, compared by identity.
	 */
	public final static Object UndefinedGroupValue = new Object();

	final String key;

	public GroupField(String key) {
		super();
		this.key = key;
	}

	public String getKey() {
		return key;
	}

	/*
	 * 将某个分组字段值解析成显示值
	 */
	public abstract String getCaption(Object value) throws Throwable;

	public String toString() {
		return this.key;
	}

	/*
	 * 将字符串类型的数据转换成对应的类型
	 */
	public abstract Object convertType(Object value) throws Throwable;

	public abstract void setDefaultValues(String defaultValues);
}
