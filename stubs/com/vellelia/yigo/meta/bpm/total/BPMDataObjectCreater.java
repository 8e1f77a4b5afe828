// Stands in for the host platform.
package com.vellelia.yigo.meta.bpm.total;

import com.vellelia.yigo.meta.dataobject.MetaColumn;
import com.vellelia.yigo.meta.dataobject.MetaDataObject;
import com.vellelia.yigo.meta.dataobject.MetaTable;
import com.vellelia.yigo.meta.dataobject.MetaTableCollection;
import com.vellelia.yigo.meta.factory.IMetaFactory;

/** Builds the data objects of the workflow tables that documents with an InstanceID use. */
public class BPMDataObjectCreater {
	private static MetaDataObject bpm;
	private static MetaDataObject workitem;

	/** The solution's "BPM" data object when it has one, else the built-in one. */
	public static synchronized MetaDataObject getBPMDataObject(IMetaFactory factory) throws Throwable {
		MetaDataObject own = factory == null ? null : factory.getDataObject("BPM");
		if (own != null) {
			return own;
		}
		if (bpm == null) {
			bpm = create("BPM", table("BPM_Instance", null, "InstanceID:1010", "ProcessKey:1002", "Version:1001", "OID:1010", "FormKey:1002", "State:1001"),
					table("BPM_Log", "BPM_Instance", "LogID:1010", "InstanceID:1010", "WorkitemID:1010", "NodeID:1001", "Operator:1010", "LogTime:1004"));
		}
		return bpm;
	}

	public static synchronized MetaDataObject getWorkitemDataObject() {
		if (workitem == null) {
			workitem = create("WF_Workitem", table("WF_Workitem", null, "WorkitemID:1010", "InstanceID:1010", "NodeID:1001", "WorkitemState:1001", "CreatTime:1004", "FinishTime:1004"),
					table("WF_Participator", "WF_Workitem", "WorkitemID:1010", "OperatorID:1010"));
		}
		return workitem;
	}

	private static MetaDataObject create(String key, MetaTable... tables) {
		MetaDataObject o = new MetaDataObject();
		o.setKey(key);
		MetaTableCollection c = new MetaTableCollection();
		for (MetaTable t : tables) {
			c.add(t);
		}
		o.setTableCollection(c);
		o.postLoad();
		return o;
	}

	/** Columns as "Key:dataType"; the first is the primary key. */
	private static MetaTable table(String key, String parentKey, String... columns) {
		MetaTable t = new MetaTable();
		t.setKey(key);
		t.setParentKey(parentKey == null ? "" : parentKey);
		t.setPersist(true);
		for (String def : columns) {
			String[] p = def.split(":");
			MetaColumn c = new MetaColumn();
			c.setKey(p[0]);
			c.setDataType(Integer.valueOf(p[1]));
			t.add(c);
		}
		t.setPrimaryKey(columns[0].split(":")[0]);
		return t;
	}
}
