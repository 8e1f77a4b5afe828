package com.vellelia.yes.mid.base;

import com.vellelia.yes.mid.connection.MdbDSNItems;
import com.vellelia.yes.mid.connection.util.MutliDSNUtil;

/**
 * Core server settings. The DSN collection is the one the multi-DSN setup reads from
 * application.yml; it is loaded on first use.
 */
public class CoreSetting {
	private static final CoreSetting INSTANCE = new CoreSetting();
	private volatile boolean loading = false;

	private CoreSetting() {
	}

	public static CoreSetting getInstance() {
		return INSTANCE;
	}

	public MdbDSNItems getDSNCollection() {
		MdbDSNItems items = MdbDSNItems.instance;
		if (items.getDefaultDSN() == null) {
			synchronized (this) {
				if (items.getDefaultDSN() == null && !loading) {
					// the flag stops a setup that asks for the collection itself from recursing
					loading = true;
					try {
						MutliDSNUtil.getInstance().initDSNS();
					} catch (RuntimeException e) {
						throw e;
					} catch (Throwable t) {
						throw new RuntimeException("读取application.yml数据源配置出错。", t);
					} finally {
						loading = false;
					}
				}
			}
		}
		return items;
	}
}
