package com.vellelia.yes.mid.io.doc.util;

import com.vellelia.yes.common.log.LogSvr;
import com.vellelia.yes.mid.base.MidGlobalEnv;
import com.vellelia.yigo.meta.factory.IMetaFactory;
import com.vellelia.yigo.meta.setting.MetaSimpleSetting;

/**
 * Reads the document lock settings: {@code <SimpleSetting Key="DocLockCheck" CheckIndividually="true"/>}
 * in the solution's Setting.xml. Without metadata or setting the check is not individual.
 */
public class DocLockCheckUtil {
	public static final String SETTING_KEY = "DocLockCheck";

	// true: VERID and Slock are checked row by row instead of being saved with the row
	public static boolean getCheckIndividually() {
		try {
			IMetaFactory metaFactory = MidGlobalEnv.getInstance().getMetaFactory();
			if (metaFactory == null || metaFactory.getSetting() == null) {
				return false;
			}
			MetaSimpleSetting setting = metaFactory.getSetting().getSimpleSetting(SETTING_KEY);
			return setting != null && "true".equalsIgnoreCase(setting.get("CheckIndividually"));
		} catch (Throwable e) {
			LogSvr.getInstance().error("读取单据锁设置出错：" + e.getMessage(), e);
			return false;
		}
	}
}
