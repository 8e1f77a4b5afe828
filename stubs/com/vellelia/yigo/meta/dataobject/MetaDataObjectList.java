// Stands in for the host platform.
package com.vellelia.yigo.meta.dataobject;

import com.vellelia.yigo.meta.base.GenericKeyCollection;

/** Profiles of all data objects of a solution. */
public class MetaDataObjectList extends GenericKeyCollection<MetaDataObjectProfile> {
}
