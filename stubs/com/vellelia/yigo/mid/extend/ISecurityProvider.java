// Stands in for the host platform: a check run on a document before it is saved.
package com.vellelia.yigo.mid.extend;

import com.vellelia.yigo.struct.document.Document;
import com.vellelia.yigo.tools.ve.VE;

public interface ISecurityProvider {
	void doCheck(VE ve, String dataObjectKey, Document doc) throws Throwable;
}
