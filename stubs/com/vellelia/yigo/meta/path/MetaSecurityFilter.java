// Stands in for the host platform.
package com.vellelia.yigo.meta.path;

/** A security filter; the back end only reads its relation proxy. */
public class MetaSecurityFilter {
	private String key;
	private MetaRelationProxy relationproxy;

	public MetaSecurityFilter(String key, MetaRelationProxy relationproxy) {
		this.key = key;
		this.relationproxy = relationproxy;
	}

	public String getKey() {
		return key;
	}

	public MetaRelationProxy getRelationproxy() {
		return relationproxy;
	}
}
