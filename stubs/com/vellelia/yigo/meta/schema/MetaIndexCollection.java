// Stands in for the host platform.
package com.vellelia.yigo.meta.schema;

import com.vellelia.yigo.meta.base.GenericKeyCollection;

/** Indexes of a schema table by name. */
public class MetaIndexCollection extends GenericKeyCollection<MetaIndex> {
}
