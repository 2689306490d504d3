/*
 * Implementations test a record's raw bytes, returning true when the record matches.
 */
package com.zentatec.main.device.recordstore;

public interface RecordFilter {
	boolean matches(byte[] candidate);
}
