/*
 * Subtype of RecordStoreException, so handlers for the base type also catch it; the message is
 * optional.
 */
package com.zentatec.main.device.recordstore;

public class RecordStoreNotOpenException extends RecordStoreException {

    public RecordStoreNotOpenException() {
    }

    public RecordStoreNotOpenException(String message) {
        super(message);
    }

}
