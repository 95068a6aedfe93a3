package com.nortedor.nortedor;

/**
 * Exception thrown when project data cannot be stored, restored or queried.
 * The cause (an SQLException, IOException, ...) is wrapped, see WrappedException.
 */
public class StorageException extends WrappedException {
    public StorageException() {
        super();
    }

    public StorageException(String message) {
        super(message);
    }

    public StorageException(Exception cause) {
        super(cause);
    }

    public StorageException(String message, Exception cause) {
        super(message, cause);
    }
}
