// Stands in for the host platform.
package com.vellelia.yigo.meta.base;

import java.io.InputStream;

/** Reads resources of a solution or project folder. */
public interface IMetaResolver {
	/** Opens the resource (type 0 = plain file); null when it does not exist. */
	InputStream read(String resource, int type) throws Exception;
}
