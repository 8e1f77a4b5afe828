// Stands in for the host platform.
package com.vellelia.yigo.meta.commondef;

import com.vellelia.yigo.meta.base.GenericKeyCollection;

/** Statuses of a data object in order. */
public class MetaStatusCollection extends GenericKeyCollection<MetaStatus> {
}
