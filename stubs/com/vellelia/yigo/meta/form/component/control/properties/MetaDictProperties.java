// Stands in for the host platform.
package com.vellelia.yigo.meta.form.component.control.properties;

/** Properties of a dictionary grid cell. */
public class MetaDictProperties {
	private String itemKey;

	public MetaDictProperties(String itemKey) {
		this.itemKey = itemKey;
	}

	public String getItemKey() {
		return itemKey;
	}
}
