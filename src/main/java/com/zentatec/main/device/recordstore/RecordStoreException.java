/*
 * Checked base exception for record store failures, with an optional message.
 */
package com.zentatec.main.device.recordstore;

public class RecordStoreException extends Exception {

    public RecordStoreException() {
    }

    public RecordStoreException(String message) {
        super(message);
    }

}
