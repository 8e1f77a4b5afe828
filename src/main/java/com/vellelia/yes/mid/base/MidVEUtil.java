package com.vellelia.yes.mid.base;

import java.util.HashMap;
import java.util.Map;

/**
 * Per-thread data of the current request.
 */
public class MidVEUtil {
	private static final ThreadLocal<Map<String, Object>> THREAD_DATA = ThreadLocal.withInitial(HashMap::new);

	// Never null; created on first use in the thread.
	public static Map<String, Object> getThreadLocalData() {
		return THREAD_DATA.get();
	}
}
