/*
 * Records, for one group definition, the value constraint a data source places on each group
 * field, and tests a supplied set of group values against all of them. add builds a per-field
 * matcher chosen by the field's type and stores it under the field key. isFitStrict requires every
 * constrained field to be supplied, while isFitNoStrict skips missing fields and reports through a
 * reference holder whether the match was complete.
 */
package com.vellelia.yes.mid.connection;

import com.vellelia.yes.common.struct.RefObject;
import com.vellelia.yes.mid.mysqls.group.DictGroupField;
import com.vellelia.yes.mid.mysqls.group.Group;
import com.vellelia.yes.mid.mysqls.group.GroupField;
import com.vellelia.yes.mid.mysqls.group.IntGroupField;
import com.vellelia.yes.mid.mysqls.group.LongGroupField;
import com.vellelia.yes.mid.mysqls.group.OneGroupValue;

import java.util.HashMap;
import java.util.Map;

/**
 * 某个数据源在某个分组定义下的取值情况
 *
 */
public class MdbDSNGroupValues {
	public Group group = null;
	private Map<String, IGroupValue> groupValues = new HashMap<String, IGroupValue>();

	public MdbDSNGroupValues(Group group) {
		this.group = group;
		// A group is required because the fit checks and MdbDSNItems.clear read the group field
		// directly.
		if (this.group == null) {
			throw new RuntimeException("ERROR!");
		}
	}

	public void add(GroupField key, String value) {
		IGroupValue groupValue = null;
		if (key instanceof IntGroupField) {
			groupValue = new GroupIntValue((IntGroupField) key, value);
		} else if (key instanceof LongGroupField || key instanceof DictGroupField) {
			groupValue = new GroupLongValue(key, value);
		} else {
			throw new RuntimeException("Error!");
		}
		// A second add for the same field key replaces the earlier matcher.
		this.groupValues.put(key.getKey(), groupValue);
	}

	public boolean isFitStrict(OneGroupValue oneGroupValue) {
		// With no field constraints added, a strict match never succeeds, while the non-strict
		// check returns true.
		if (this.groupValues.size() == 0)
			return false;
		for (Map.Entry<String, IGroupValue> entry : this.groupValues.entrySet()) {
			String groupFieldKey = entry.getKey();
			Object objectValue = oneGroupValue.getGroupValue(groupFieldKey);
			if (objectValue == GroupField.UndefinedGroupValue) {
				// 分库分表的的分组值必须是给定的，如果没有给出，出现了错误
				throw new RuntimeException("分库分表错误，分组字段" + groupFieldKey + "的值没有定义。");
			}
			if (!entry.getValue().isFit(objectValue)) {
				return false;
			}
		}
		return true;
	}

	public boolean isFitNoStrict(OneGroupValue oneGroupValue, RefObject<Boolean> isStrictFit) {
		boolean hasUndefinedGroupValue = false;
		for (Map.Entry<String, IGroupValue> entry : this.groupValues.entrySet()) {
			String groupFieldKey = entry.getKey();
			Object objectValue = oneGroupValue.getGroupValue(groupFieldKey);
			if (objectValue == GroupField.UndefinedGroupValue) {
				hasUndefinedGroupValue = true;
				continue;// 给定的值有可能没有分组字段
			}
			if (!entry.getValue().isFit(objectValue)) {
				return false;
			}
		}
		// isStrictFit is written only on the true path, so on a mismatch the caller's holder keeps
		// its previous value.
		isStrictFit.setValue(!hasUndefinedGroupValue);
		return true;
	}

	@Override
	public String toString() {
		return this.groupValues.toString();
	}
}
