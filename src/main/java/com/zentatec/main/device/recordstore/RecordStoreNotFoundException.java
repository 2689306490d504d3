/*
 * Subtype of RecordStoreException, so handlers for the base type also catch it; the message is
 * optional.
 */
package com.zentatec.main.device.recordstore;

public class RecordStoreNotFoundException extends RecordStoreException {

    public RecordStoreNotFoundException() {
    }

    public RecordStoreNotFoundException(String message) {
        super(message);
    }

}
