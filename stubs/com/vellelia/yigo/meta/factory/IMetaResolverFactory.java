// Stands in for the host platform.
package com.vellelia.yigo.meta.factory;

import com.vellelia.yigo.meta.base.IMetaResolver;

import java.util.List;

/** Gives resolvers for the solution folder and its sub folders. */
public interface IMetaResolverFactory {
	/** Resolver of a folder relative to the solution ("" = the solution folder). */
	IMetaResolver newMetaResolver(String folder);

	/** Names of the entries of a folder relative to the solution, sorted; empty when absent. */
	List<String> list(String folder, boolean directories);
}
