/*
 * Node of the per-thread action tree that Performance builds; it links to its parent and children
 * and renders its subtree for the log.
 */
package com.vellelia.erp.performance;

import java.util.ArrayList;
import java.util.List;

/**
 * One timed action of Performance; also the logger category of action records.
 */
public class ActionRecorder {
	final int id;
	final String name;
	/**
	 * Taken at construction. end stays -1 until Performance.endActive sets it, and print then
	 * shows unfinished.
	 */
	final long start = System.currentTimeMillis();
	long end = -1;
	final ActionRecorder parent;
	final List<ActionRecorder> children = new ArrayList<>();

	ActionRecorder(int id, String name, ActionRecorder parent) {
		this.id = id;
		this.name = name;
		this.parent = parent;
		if (parent != null) {
			// Self-registration keeps children in creation order.
			parent.children.add(this);
		}
	}

	/**
	 * Indents two spaces per level, e.g. a 5 ms child at depth 1 prints "  name : 5 ms".
	 */
	void print(StringBuilder sb, int depth) {
		for (int i = 0; i < depth; i++) {
			sb.append("  ");
		}
		sb.append(name).append(" : ").append(end < 0 ? "unfinished" : (end - start) + " ms").append('\n');
		for (ActionRecorder child : children) {
			child.print(sb, depth + 1);
		}
	}
}
