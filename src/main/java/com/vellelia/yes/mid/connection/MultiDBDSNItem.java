/*
 * Extends a single data source item with a second set of extended properties, a driver extension
 * string, and the group-value records that say which group values this data source serves. At most
 * one record per group is allowed, matched by identity. The two fit methods pick the record for a
 * given group and report whether it accepts the supplied group values. The non-strict fit also
 * passes the completeness flag back through the holder.
 */
package com.vellelia.yes.mid.connection;

import com.vellelia.yes.common.struct.RefObject;
import com.vellelia.yes.mid.base.DBDSNItem;
import com.vellelia.yes.mid.mysqls.group.Group;
import com.vellelia.yes.mid.mysqls.group.OneGroupValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MultiDBDSNItem extends DBDSNItem {
	/** 扩展属性map2 **/
	private HashMap<String, String> extPropMap2 = null;
	final List<MdbDSNGroupValues> groupValuesList = new ArrayList<MdbDSNGroupValues>();
	private String driverext = null;

	public void addExtProp2(String key, String value) {
		// The map is created lazily, so getExtPropMap2 returns null until the first property is
		// added.
		if (this.extPropMap2 == null) {
			this.extPropMap2 = new HashMap<String, String>();
		}
		this.extPropMap2.put(key, value);
	}

	public HashMap<String, String> getExtPropMap2() {
		return this.extPropMap2;
	}

	public void setDriverExt(String driverExt) {
		this.driverext = driverExt;
	}

	public String getDriverExt() {
		return this.driverext;
	}

	public List<MdbDSNGroupValues> getGroupValuesList() {
		return groupValuesList;
	}

	public void addGroupValues(MdbDSNGroupValues groupValues) {
		// 一个数据源对于一个分组定义只能有一个分组的取值情况
		for (MdbDSNGroupValues tmp : this.groupValuesList) {
			// Groups are compared by reference, so two distinct Group objects with the same key
			// are not treated as duplicates here.
			if (tmp.group == groupValues.group) {
				throw new RuntimeException("application.yml多数据源配置错误，数据源" + this.name
						+ "下的分组定义" + groupValues.group.getKey() + "重复。");
			}
		}
		this.groupValuesList.add(groupValues);
	}

	public boolean hasGroupKey(String groupKey) {
		for (MdbDSNGroupValues g : this.groupValuesList) {
			// Unlike addGroupValues, this matches by key string rather than by Group identity.
			if (g.group.getKey().equals(groupKey)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String toString() {
		return super.toString() + ":" + this.name;
	}

	public boolean isFitStrict(Group group, OneGroupValue oneGroupValue) {
		for (MdbDSNGroupValues v : this.groupValuesList) {
			// Because addGroupValues rejects a second record for the same group, at most one
			// record matches here.
			if (v.group == group) {
				if (v.isFitStrict(oneGroupValue)) {
					return true;
				}
			}
		}
		return false;
	}

	public boolean isFitNoStrict(Group group, OneGroupValue oneGroupValue,
			RefObject<Boolean> isStrictFit) {
		for (MdbDSNGroupValues v : this.groupValuesList) {
			if (v.group == group) {
				if (v.isFitNoStrict(oneGroupValue, isStrictFit)) {
					return true;
				}
			}
		}
		return false;
	}
}
