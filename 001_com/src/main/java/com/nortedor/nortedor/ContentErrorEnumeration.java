package com.nortedor.nortedor;

import java.util.NoSuchElementException;

/**
    This interface is intended to be an iterator of ContentError instances. 

    @see ContentError
*/
public interface ContentErrorEnumeration {
    
    /**
        Tests if there are more errors available.
    */
    boolean hasMoreErrors() throws StorageException;
    
    /**
        Returns the next ContentError instance.
        @throws NoSuchElementException thrown in case there are no more error available.
    */
    ContentError nextError() throws NoSuchElementException, StorageException;
    
}
