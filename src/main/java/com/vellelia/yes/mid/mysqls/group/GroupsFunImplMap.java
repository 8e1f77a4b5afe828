/*
 * Exposes one lazily created, shared function map that registers the group script functions; init
 * only forces its creation.
 */
package com.vellelia.yes.mid.mysqls.group;

import com.vellelia.yes.parser.BaseFunImplMap;

public class GroupsFunImplMap extends BaseFunImplMap {
	public GroupsFunImplMap() {
		regFunctionImplCluster(new GroupsFunImplCluster());
	}

	private static class GroupsFunImplMapHolder {
		private static final GroupsFunImplMap INSTANCE = new GroupsFunImplMap();
	}

	public static final GroupsFunImplMap getInstance() {
		return GroupsFunImplMapHolder.INSTANCE;
	}

	public static void init() {
		getInstance();
	}

}
