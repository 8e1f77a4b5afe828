// Stands in for the host platform.
package com.vellelia.yigo.meta.schema;

import com.vellelia.yigo.meta.base.GenericKeyCollection;

/** Columns of a schema table in order. */
public class MetaSchemaColumnCollection extends GenericKeyCollection<MetaSchemaColumn> {
}
