package com.vellelia.erp.performance;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Per-thread nested timing of actions. startFirstAction opens a recording on the thread; inside it
 * startAction/endActive record nested actions, printLog logs the tree and ends the recording.
 * Outside a recording nothing is recorded (unless RUN_IN_DEBUG is set).
 */
public class Performance {
	// Turns on expensive checks and records every action
	public static boolean RUN_IN_DEBUG = false;

	private static final Logger logger = LoggerFactory.getLogger(ActionRecorder.class);

	private static class Recording {
		ActionRecorder root;
		ActionRecorder current;
		int nextId = 1;
		boolean first;
	}

	private static final ThreadLocal<Recording> recording = new ThreadLocal<>();

	private static String nameOf(Object[] actions) {
		StringBuilder sb = new StringBuilder();
		if (actions != null) {
			for (Object o : actions) {
				sb.append(o);
			}
		}
		return sb.toString();
	}

	private static int open(Recording r, Object[] actions) {
		int id = r.nextId++;
		ActionRecorder a = new ActionRecorder(id, nameOf(actions), r.current);
		if (r.root == null) {
			r.root = a;
		}
		r.current = a;
		return id;
	}

	// Starts a nested action; gives its id, or -1 when nothing is recorded
	public static int startAction(Object... actions) {
		Recording r = recording.get();
		if (r == null) {
			if (!RUN_IN_DEBUG) {
				return -1;
			}
			r = new Recording();
			recording.set(r);
		}
		return open(r, actions);
	}

	// Starts a new recording on this thread with the action as its root
	public static int startFirstAction(Object... actions) {
		Recording r = new Recording();
		r.first = true;
		recording.set(r);
		return open(r, actions);
	}

	// Ends the action with the given id (and any still open inside it)
	public static void endActive(Object action, Object... actions) {
		Recording r = recording.get();
		if (r == null || !(action instanceof Integer) || (Integer) action < 0) {
			return;
		}
		int id = (Integer) action;
		ActionRecorder found = r.current;
		while (found != null && found.id != id) {
			found = found.parent;
		}
		if (found == null) {
			return;
		}
		long now = System.currentTimeMillis();
		for (ActionRecorder a = r.current; a != found.parent; a = a.parent) {
			a.end = now;
		}
		r.current = found.parent;
		// A debug recording (not opened by startFirstAction) is logged when its root ends
		if (r.current == null && !r.first) {
			printLog();
		}
	}

	// Logs the recorded tree of this thread and ends the recording
	public static void printLog() {
		Recording r = recording.get();
		recording.remove();
		if (r == null || r.root == null) {
			return;
		}
		StringBuilder sb = new StringBuilder("\n");
		r.root.print(sb, 0);
		logger.info(sb.toString());
	}

	// The parameters of an SQL action as text for the log line, "" when it has none
	public static Object getPrintCompleteSql(Object[] actions) {
		if (actions == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (Object o : actions) {
			if (o != null && !(o instanceof String)) {
				sb.append(o instanceof Object[] ? java.util.Arrays.toString((Object[]) o) : o.toString());
			}
		}
		return sb.length() == 0 ? "" : "参数:" + sb;
	}
}
