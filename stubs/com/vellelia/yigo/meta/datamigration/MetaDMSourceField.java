// Stands in for the host platform.
package com.vellelia.yigo.meta.datamigration;

/** A field of a migration source table mapped onto a target field. */
public class MetaDMSourceField {
	private String targetFieldKey;
	private String definition = "";
	private Integer type = 0;
	private Integer opSign = 0;
	private Boolean isNegtive = Boolean.FALSE;

	public MetaDMSourceField(String targetFieldKey, String definition, int type, int opSign, boolean isNegtive) {
		this.targetFieldKey = targetFieldKey;
		this.definition = definition;
		this.type = type;
		this.opSign = opSign;
		this.isNegtive = isNegtive;
	}

	/** Column name (type 0), formula (type 1) or text used as is (type 2). */
	public String getDefinition() {
		return definition;
	}

	public Boolean getIsNegtive() {
		return isNegtive;
	}

	/** 2 = not summed. */
	public Integer getOpSign() {
		return opSign;
	}

	public String getTargetFieldKey() {
		return targetFieldKey;
	}

	public Integer getType() {
		return type;
	}
}
