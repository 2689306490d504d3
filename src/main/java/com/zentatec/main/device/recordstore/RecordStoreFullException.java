/*
 * Subtype of RecordStoreException, so handlers for the base type also catch it; the message is
 * optional.
 */
package com.zentatec.main.device.recordstore;

public class RecordStoreFullException extends RecordStoreException {

    public RecordStoreFullException() {
    }

    public RecordStoreFullException(String message) {
        super(message);
    }

}
