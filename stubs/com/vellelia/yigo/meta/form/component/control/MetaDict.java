// Stands in for the host platform.
package com.vellelia.yigo.meta.form.component.control;

import com.vellelia.yigo.meta.form.component.MetaComponent;

/** A dictionary control; the item key names the dictionary's data object. */
public class MetaDict extends MetaComponent {
	private String itemKey;

	public MetaDict(String key, String itemKey) {
		super(key, "Dict");
		this.itemKey = itemKey;
	}

	public String getItemKey() {
		return itemKey;
	}
}
