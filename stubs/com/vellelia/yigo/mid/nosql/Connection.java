// Stands in for the host platform: a connection to a key-value store.
package com.vellelia.yigo.mid.nosql;

public interface Connection {
}
