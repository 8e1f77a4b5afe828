/*
 * Holds the process-wide registry of data source items keyed by name, plus default and
 * default-archive entries that are set independently of the map. Items are added by name, and
 * iteration walks the map's values. clear first asks every configured group, and each group
 * referenced by a non-default item's group values, to drop its data sources. It then empties the
 * registry and resets both defaults.
 */
package com.vellelia.yes.mid.connection;

import com.vellelia.yes.common.struct.StringHashMap;
import com.vellelia.yes.mid.mysqls.group.Group;
import com.vellelia.yes.mid.mysqls.group.GroupConfig;
import com.vellelia.yes.mid.mysqls.group.Groups;

import java.util.Iterator;

public class MdbDSNItems implements Iterable<MultiDBDSNItem> {
	public static final MdbDSNItems instance = new MdbDSNItems();
	/** 数据源列表 **/
	private StringHashMap<MultiDBDSNItem> dsnMap = null;
	private MultiDBDSNItem defaultDSN = null;
	private MultiDBDSNItem defaultArchiveDSN;

	private MdbDSNItems() {
		this.dsnMap = new StringHashMap<MultiDBDSNItem>();
	}

	public void addDSNItem(MultiDBDSNItem dsnItem) {
		// An item whose name is already present replaces the earlier one.
		this.dsnMap.put(dsnItem.getName(), dsnItem);
	}

	public MultiDBDSNItem getDSNItem(String name) {
		return this.dsnMap.get(name);
	}

	public void setDefaultDSN(MultiDBDSNItem defaultDSN) {
		// Setting the default does not add it to the map, and clear compares it to map items by
		// identity.
		this.defaultDSN = defaultDSN;
	}

	public MultiDBDSNItem getDefaultDSN() {
		return this.defaultDSN;
	}

	public void setDefaultArchiveDSN(MultiDBDSNItem defaultDSN) {
		this.defaultArchiveDSN = defaultDSN;
	}

	public MultiDBDSNItem getDefaultArchiveDSN() {
		return this.defaultArchiveDSN;
	}

	public Iterator<MultiDBDSNItem> iterator() {
		return this.dsnMap.values().iterator();
	}

	public boolean isEmpty() {
		return this.dsnMap.isEmpty();
	}

	public int getDSNItemSize() {
		return this.dsnMap.size();
	}

	public void clear() {
		if (dsnMap != null) {
			Groups groups = GroupConfig.instance.getGroups();
			for (Group g : groups) {
				g.clearDsn();
			}
			MultiDBDSNItem defaultDSNItem = this.getDefaultDSN();
			// This walk must run before dsnMap.clear below, since it reads the groups held by the
			// items being removed.
			for (MultiDBDSNItem dsnITem : this) {
				// 如果当前DSNItem不是默认的，继续往下清除
				if (dsnITem != defaultDSNItem) {
					for (MdbDSNGroupValues v : dsnITem.getGroupValuesList()) {
						v.group.clearDsn();
					}
				}
			}
		}
		this.dsnMap.clear();
		this.defaultDSN = null;
		this.defaultArchiveDSN = null;
	}
}
