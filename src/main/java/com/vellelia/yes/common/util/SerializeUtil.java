/*
 * Round-trips objects through Java object streams held in memory; null maps to null in both
 * directions.
 */
package com.vellelia.yes.common.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Java serialization to and from bytes.
 */
public class SerializeUtil {
	public static byte[] serialize(Object obj) {
		if (obj == null) {
			return null;
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bos)) {
			out.writeObject(obj);
		} catch (IOException e) {
			// IO failures are rethrown unchecked, so callers need no checked handling.
			throw new RuntimeException(e);
		}
		// Read after try-with-resources has closed the stream, which flushes any buffered bytes
		// into bos.
		return bos.toByteArray();
	}

	public static Object deserialize(byte[] bytes) {
		if (bytes == null) {
			return null;
		}
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
			return in.readObject();
		} catch (IOException | ClassNotFoundException e) {
			// A class that cannot be found while reading also surfaces as RuntimeException.
			throw new RuntimeException(e);
		}
	}
}
