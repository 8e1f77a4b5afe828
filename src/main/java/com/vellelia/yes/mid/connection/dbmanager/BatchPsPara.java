package com.vellelia.yes.mid.connection.dbmanager;

import java.util.ArrayList;

/**
 * A statement with one argument row per batch entry. Subclasses may hold other QueryArguments
 * rows, so consumers iterate the rows as QueryArguments.
 */
public class BatchPsPara extends PsPara {
	private final ArrayList<PSArgs> batchArgs = new ArrayList<PSArgs>();

	public BatchPsPara(String sql) {
		super(sql);
	}

	public void putArgs(PSArgs args) {
		batchArgs.add(args);
	}

	public ArrayList<PSArgs> getBatchArgumentList() {
		return batchArgs;
	}
}
