/*
 * Adds an item to a keyed collection and fails when the key is already taken.
 */
package com.vellelia.yes.datastruct.metaload;

import com.vellelia.yigo.meta.base.GenericKeyCollection;
import com.vellelia.yigo.meta.base.KeyPairMetaObject;

public class GenericKeyCollectionUtils {
	public static <T extends KeyPairMetaObject> T addAndCheck(GenericKeyCollection<T> collection, T item) {
		int oldSize = collection.size();
		collection.add(item);
		// Any add that does not grow the size by exactly one is treated as a duplicate key.
		if (collection.size() != oldSize + 1) {
			throw new AssertionError(new StringBuilder("配置对象的Key值").append(item.getKey()).append("重复。").toString());
		}

		return item;
	}
}
