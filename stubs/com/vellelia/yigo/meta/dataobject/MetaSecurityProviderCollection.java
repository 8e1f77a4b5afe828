// Stands in for the host platform.
package com.vellelia.yigo.meta.dataobject;

import com.vellelia.yigo.meta.base.GenericKeyCollection;

/** Security providers of a data object by key. */
public class MetaSecurityProviderCollection extends GenericKeyCollection<MetaSecurityProvider> {
}
