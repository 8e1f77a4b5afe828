// Stands in for the host platform.
package com.vellelia.yigo.meta.datamigration;

import com.vellelia.yigo.meta.base.GenericKeyCollection;

/** Source tables of a data migration in order. */
public class MetaDMSourceTableCollection extends GenericKeyCollection<MetaDMSourceTable> {
}
