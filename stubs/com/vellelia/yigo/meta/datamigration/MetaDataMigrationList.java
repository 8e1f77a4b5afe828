// Stands in for the host platform.
package com.vellelia.yigo.meta.datamigration;

import com.vellelia.yigo.meta.base.GenericKeyCollection;

/** Profiles of all data migrations of a solution. */
public class MetaDataMigrationList extends GenericKeyCollection<MetaDataMigrationProfile> {
}
