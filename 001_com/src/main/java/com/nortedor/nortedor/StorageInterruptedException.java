package com.nortedor.nortedor;

/**
 * Exception thrown when storage is interrupted.
 */

public class StorageInterruptedException extends StorageException {
    /**
     * Subtype of StorageException, so any handler for StorageException also catches it.
     */
    public StorageInterruptedException() {
        super();
    }
    public StorageInterruptedException(String msg) {
        super(msg);
    }
}
