// Stands in for the host platform.
package com.vellelia.yigo.meta.datamigration;

import com.vellelia.yigo.meta.base.KeyPairMetaObject;

/** List entry of a data migration (its key). */
public class MetaDataMigrationProfile extends KeyPairMetaObject {
	public MetaDataMigrationProfile(String key) {
		this.key = key;
	}
}
