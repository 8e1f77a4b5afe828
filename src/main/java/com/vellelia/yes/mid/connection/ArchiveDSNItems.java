/*
 * Registers archive database DSN items by name in one shared instance; adding an item with an
 * existing name replaces it, and iteration walks the map's values.
 */
package com.vellelia.yes.mid.connection;

import com.vellelia.yes.common.struct.StringHashMap;

import java.util.Iterator;

public class ArchiveDSNItems implements Iterable<ArchiveDBDSNItem>{
	public static final ArchiveDSNItems instance = new ArchiveDSNItems();
	private StringHashMap<ArchiveDBDSNItem> dsnMap = null;
	
	public ArchiveDSNItems() {
		dsnMap = new StringHashMap<>();
	}
	
	public void addDSNItem(ArchiveDBDSNItem item) {
		dsnMap.put(item.getName(), item);
	}
	
	public ArchiveDBDSNItem getDSNItem(String name) {
		return dsnMap.get(name);
	}
	
	/**
	 * Returns the live map, so changes made through it show in this registry.
	 */
	public StringHashMap<ArchiveDBDSNItem> getDSNItemMap(){
		return dsnMap;
	}
	
	@Override
	public Iterator<ArchiveDBDSNItem> iterator() {
		return dsnMap.values().iterator();
	}
	
	public boolean isEmpty() {
		return this.dsnMap.isEmpty();
	}
	
	public int getDSNItemSize() {
		return this.dsnMap.size();
	}
	
	public void clear(){
		dsnMap.clear();
	}
}
