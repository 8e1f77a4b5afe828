// Stands in for the host platform.
package com.vellelia.yigo.meta.form;

import com.vellelia.yigo.meta.base.GenericKeyCollection;

/** Profiles of all forms of a solution. */
public class MetaFormList extends GenericKeyCollection<MetaFormProfile> {
}
