/*
 * A RecordStoreException subtype that passes an optional message to its parent constructor.
 */
package com.zentatec.main.device.recordstore;

public class InvalidRecordIDException extends RecordStoreException {
	public InvalidRecordIDException() {
		super();
	}

	public InvalidRecordIDException(String message) {
		super(message);
	}
}
