// Stands in for the host platform.
package com.vellelia.yigo.meta.form;

import com.vellelia.yigo.meta.base.KeyPairMetaObject;
import com.vellelia.yigo.meta.dataobject.MetaDataSource;
import com.vellelia.yigo.meta.form.component.MetaComponent;
import com.vellelia.yigo.meta.form.component.grid.MetaGridCell;

import java.util.ArrayList;
import java.util.List;

/** A form: its data source and the components and grid cells the back end looks at. */
public class MetaForm extends KeyPairMetaObject {
	private final List<MetaComponent> components = new ArrayList<>();
	private final List<MetaGridCell> gridCells = new ArrayList<>();
	private String caption = "";
	private String projectKey = "";
	private MetaDataSource dataSource;
	private String extend = "";
	private Integer formType = 0;

	public String getCaption() {
		return caption;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public String getProjectKey() {
		return projectKey;
	}

	public void setProjectKey(String projectKey) {
		this.projectKey = projectKey;
	}

	public List<MetaComponent> getAllComponents() {
		return components;
	}

	public List<MetaGridCell> getAllGridCells() {
		return gridCells;
	}

	public MetaDataSource getDataSource() {
		return dataSource;
	}

	public void setDataSource(MetaDataSource dataSource) {
		this.dataSource = dataSource;
	}

	/** Key of the extended form, may be empty. */
	public String getExtend() {
		return extend;
	}

	public void setExtend(String extend) {
		this.extend = extend;
	}

	/** 8 = SQL schema (materialized query) form. Cached Integers, so == between forms works. */
	public Integer getFormType() {
		return formType;
	}

	public void setFormType(int formType) {
		this.formType = Integer.valueOf(formType);
	}
}
