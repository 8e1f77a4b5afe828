// Stands in for the host platform.
package com.vellelia.yigo.meta.datamigration;

import com.vellelia.yigo.meta.base.KeyPairMetaObject;
import com.vellelia.yigo.meta.setting.MetaProject;

/** A data migration: source tables of one data object summed into a target data object. */
public class MetaDataMigration extends KeyPairMetaObject {
	private final MetaDMSourceTableCollection sourceTableCollection = new MetaDMSourceTableCollection();
	private MetaProject project;
	private String srcDataObjectKey = "";
	private String tgtDataObjectKey = "";
	private String condition = "";
	private String fromPartInSql = "";
	private String statusFieldKey = "";
	private String statusValue = "";

	public MetaDataMigration(String key, MetaProject project) {
		this.key = key;
		this.project = project;
	}

	public MetaProject getProject() {
		return project;
	}

	public MetaDMSourceTableCollection getSourceTableCollection() {
		return sourceTableCollection;
	}

	public String getSrcDataObjectKey() {
		return srcDataObjectKey;
	}

	public void setSrcDataObjectKey(String srcDataObjectKey) {
		this.srcDataObjectKey = srcDataObjectKey;
	}

	public String getTgtDataObjectKey() {
		return tgtDataObjectKey;
	}

	public void setTgtDataObjectKey(String tgtDataObjectKey) {
		this.tgtDataObjectKey = tgtDataObjectKey;
	}

	/** Condition formula. */
	public String getCondition() {
		return condition;
	}

	public void setCondition(String condition) {
		this.condition = condition;
	}

	/** Hand-written FROM clause, may be empty. */
	public String getFromPartInSql() {
		return fromPartInSql;
	}

	public void setFromPartInSql(String fromPartInSql) {
		this.fromPartInSql = fromPartInSql;
	}

	public String getStatusFieldKey() {
		return statusFieldKey;
	}

	public void setStatusFieldKey(String statusFieldKey) {
		this.statusFieldKey = statusFieldKey;
	}

	public String getStatusValue() {
		return statusValue;
	}

	public void setStatusValue(String statusValue) {
		this.statusValue = statusValue;
	}
}
