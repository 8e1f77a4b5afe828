// Stands in for the host platform.
package com.vellelia.yigo.meta.base;

/** Tag name to load action lookup of a meta loader (implemented by MetaActionMap). */
public interface IMetaActionMap {
}
