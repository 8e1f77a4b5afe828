/*
 * Loads slow-SQL settings at startup and keeps them refreshed. For each project whose resolver
 * yields SlowSqlSetting.xml, the file is applied once to SlowSqlSetting.instance. A daemon-like
 * loop thread is then started per project that sleeps reloadSettingTime seconds, re-reads the file
 * and applies it again. A SlowSql element sets the maximum time and the reload interval, and each
 * UnlimitTimeSql element adds its first CDATA text to a set. That set replaces the shared one as a
 * whole on every load. The settingFile field and reloadSettingTime are shared by all these
 * threads.
 */
package com.vellelia.yes.mid.connection.dbmanager;

import com.vellelia.yes.base.IStartListener;
import com.vellelia.yes.common.log.LogSvr;
import com.vellelia.yigo.common.dom.DomHelper;
import com.vellelia.yigo.common.util.TypeConvertor;
import com.vellelia.yigo.meta.base.IMetaResolver;
import com.vellelia.yigo.meta.factory.IMetaFactory;
import com.vellelia.yigo.mid.base.DefaultContext;

import java.io.InputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.codec.Charsets;
import org.apache.commons.io.IOUtils;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class InitSlowSqlSetting implements IStartListener {
	private InputStream settingFile;
	private long lastModified = 0L;
	private long lastFileLength = 0L;
	/**
	 * In seconds; the sleep multiplies by 1000, so 300 waits five minutes.
	 */
	private int reloadSettingTime = 5 * 60;

	public void invoke(DefaultContext c) throws Throwable {
		IMetaFactory metaFactory = c.getVE().getMetaFactory();
		List<String> projectKeys = metaFactory.getProjectKeys();
		for (int i = 0; i < projectKeys.size(); i++) {
			final IMetaResolver resolver = metaFactory.getProjectResolver(projectKeys.get(i));
			
			settingFile = resolver.read("SlowSqlSetting.xml", 0);
			if (settingFile != null) {				
				fileToSlowSQLSetting();
				Thread thread = new Thread(new Runnable() {
					public void run() {
						// Runs forever; any error is logged and the next cycle still happens.
						while (true) {
							try {
								Thread.sleep(reloadSettingTime * 1000);
								// Threads of every project use the one settingFile field, so
								// reading and applying are serialized on this instance.
								synchronized (InitSlowSqlSetting.this) {
									settingFile = resolver.read("SlowSqlSetting.xml", 0);
									fileToSlowSQLSetting();
								}
							} catch (Throwable e) {
								LogSvr.getInstance().error("ReloadSlowSqlSetting出错", e);
							}
						}
	
					}
				}, "ReloadSlowSqlSetting");
				thread.start();
			}
		}
	}

	private void fileToSlowSQLSetting() throws Throwable {
		// A null stream leaves the current settings untouched.
		if (settingFile != null) {
			String content = IOUtils.toString(settingFile, Charsets.toCharset("utf-8"));
			// Each load closes its stream, so every reload must open a new one.
			settingFile.close();
			this.xmlToSlowSQLSetting(content);
		}
	}

	private void xmlToSlowSQLSetting(String xml) throws Throwable {
		Document doc = DomHelper.createDocument(xml);
		Element root = doc.getDocumentElement();
		NodeList list = root.getChildNodes();
		// Built fresh each load, so statements removed from the file stop being exempt after the
		// next reload.
		Set<String> _unlimitTimeSqls = new HashSet<>();
		for (int i = 0, count = list.getLength(); i < count; i++) {
			Node node = list.item(i);
			if (node instanceof Element) {
				Element element = (Element) node;
				if (element.getTagName().equals("SlowSql")) {
					int time;
					if (element.hasAttribute("SlowSqlMaxTime")) {
						time = TypeConvertor.toInteger(element.getAttribute("SlowSqlMaxTime"));
						// Non-positive values are raised to 1; for example, -5 becomes 1.
						SlowSqlSetting.instance.slowSqlMaxTime = time > 0 ? time : 1;
					}
					if (element.hasAttribute("ReloadSettingTime")) {
						time = TypeConvertor.toInteger(element.getAttribute("ReloadSettingTime"));
						// Intervals below 300 are raised to 300; for example, 60 becomes 300 while
						// 600 is kept. The new value takes effect at the next sleep.
						this.reloadSettingTime = time < 300 ? 300 : time;
					}
				} else if (element.getTagName().equals("UnlimitTimeSql")) {
					NodeList tmpList = element.getChildNodes();
					String sql;
					for (int j = 0, len = tmpList.getLength(); j < len; j++) {
						Node tmpNode = tmpList.item(j);
						// Only the first CDATA child of each element is taken.
						if (tmpNode instanceof CDATASection) {
							sql = tmpNode.getTextContent();
							_unlimitTimeSqls.add(sql);
							break;
						}
					}
				}
			}
		}
		// A file without UnlimitTimeSql elements leaves this set empty.
		SlowSqlSetting.instance.unlimitTimeSqls = _unlimitTimeSqls;
	}
}
