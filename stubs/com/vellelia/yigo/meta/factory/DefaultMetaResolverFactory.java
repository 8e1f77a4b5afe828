// Stands in for the host platform.
package com.vellelia.yigo.meta.factory;

import com.vellelia.yigo.meta.base.IMetaResolver;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Resolvers over a solution folder on disk. */
public class DefaultMetaResolverFactory implements IMetaResolverFactory {
	private final File root;

	public DefaultMetaResolverFactory(String solutionPath) {
		this.root = new File(solutionPath);
	}

	@Override
	public IMetaResolver newMetaResolver(String folder) {
		File dir = folder == null || folder.isEmpty() ? root : new File(root, folder);
		return (resource, type) -> {
			File file = new File(dir, resource);
			return file.isFile() ? new FileInputStream(file) : null;
		};
	}

	@Override
	public List<String> list(String folder, boolean directories) {
		File dir = folder == null || folder.isEmpty() ? root : new File(root, folder);
		List<String> names = new ArrayList<>();
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isDirectory() == directories && !f.getName().startsWith(".")) {
					names.add(f.getName());
				}
			}
		}
		Collections.sort(names);
		return names;
	}
}
