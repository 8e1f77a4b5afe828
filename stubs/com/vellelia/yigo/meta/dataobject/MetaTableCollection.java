// Stands in for the host platform.
package com.vellelia.yigo.meta.dataobject;

import com.vellelia.yigo.meta.base.GenericKeyCollection;

/** Ordered tables of a data object; the first is the head table. */
public class MetaTableCollection extends GenericKeyCollection<MetaTable> {
}
