package com.bellelor.util;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.List;

/**
 * Exception with both Java stack trace and error messages.
 */
public class SystemException extends Exception
{
    /**
     * Create a SystemException with specified message.
     * @param msg Descriptive message.
     */
    public SystemException( String msg)
    {
        super( msg);
        // A null or zero-length message counts as absent, and getMessage then falls back to the
        // cause.
        isMessageGiven = (msg != null && msg.length() > 0);
    }
    
    /**
     * Create a SystemException caused by a specified Throwable.
     * @param causedBy Causing error.
     */
    public SystemException( Throwable causedBy)
    {
        // Leaves the message null, so getMessage derives its text from causedBy.
        this();
        setCausedBy( causedBy);
    }

    /**
     * Create a SystemException with specified message caused by a specified Throwable.
     * @param causedBy Causing error.
     * @param msg Descriptive message.
     */
    public SystemException( Throwable causedBy, String msg)
    {
        this( msg);
        setCausedBy( causedBy);
    }
    
    /**
     * Returns false if this Exception was created without a message
     * or the message is zero-length and its getMessage method has been 
     * overridden to return a different value.
     * @return true if the "message" in the caused by is this Exception's 
     *      message, false otherwise.
     */
    private boolean isMessageGiven = false;
    public boolean isMessageGiven()
    {
        return isMessageGiven;
    }
    
    /**
     * For subclasses only.
     */
    protected SystemException()
    {
        super();
    }
    
    /**
     * Throwable that caused this exception to be thrown.
     */
    private Throwable causedBy = null;
    public Throwable getCause()
    {
        // Reports only what setCausedBy stored.
        return getCausedBy();
    }
    public Throwable getCausedBy()
    {
        return causedBy;
    }
    protected void setCausedBy( Throwable causedBy)
    {
        this.causedBy = causedBy;
    }
    
    /**
     * Add the messages resulting from a chained SQLException.  Each message is 
     * added to the list provided.  The message is determined via the 
     * getLocalizedMessage method.
     * @param list List to which the messages are added.
     * @param sqle Error whose messages will be used.
     */
    protected void addSQLMessages(List list, SQLException sqle)
    {
        while (sqle != null)
        {
            String message = sqle.getLocalizedMessage();
            if (message != null)
            {
                list.add( message);
            }
            sqle = sqle.getNextException();
        }
    }
    
    /**
     * Add the messages from this Exception to a List.  The messages 
     * comprise this Exception's message plus messages from all chained
     * Exceptions, recursing via the causedBy attribute.  The list 
     * provided may be empty or non-empty.
     * @param list List resulting from the call.
     */
    protected void addMessages( List list)
    {
        if (isMessageGiven)
        {
            // super.getLocalizedMessage is used because this class overrides getLocalizedMessage
            // to derive text from the cause.
            list.add( super.getLocalizedMessage());
        }
        if (causedBy instanceof SystemException)
        {
            ((SystemException)causedBy).addMessages( list);
        }
        else if (causedBy instanceof SQLException)
        {
            // Walks the getNextException chain, skipping entries with no message.
            addSQLMessages( list, (SQLException)causedBy);
        }
        else if (causedBy != null)
        {
            // Any other cause adds exactly one message and is not followed further.
            String message = 
                ExceptionMessageFactory.getLocalizedMessage( causedBy);
            list.add( message);
        }
    }
    
    /**
     * Get a String[] of the error messages associated with this Exception.
     * @return A String[] of the error messages associated with this Exception.
     */
    public String[] getMessages()
    {
        return ExceptionMessageFactory.getLocalizedMessages( this);
    }
    
    public String getMessage()
    {
        if (isMessageGiven)
        {
            return super.getMessage();
        }
        Throwable cb = getCausedBy();
        String returns = null;
        if (cb != null)
        {
            // Falls back to the cause's message, then to a generated one; a null message caused by
            // new IOException() gives "A java.io.IOException has occurred".
            returns = cb.getMessage();
        }
        if (returns == null)
        {
            String className;
            if (cb != null)
            {
                className = cb.getClass().getName();
            }
            else
            {
                className = getClass().getName();
            }
            returns = "A " + className + " has occurred";
        }
        return returns;
    }

    public String getLocalizedMessage()
    {
        return getMessage();
    }
    
    public void printStackTrace( PrintStream printStream)
    {
        super.printStackTrace( printStream);
        Throwable cb = getCausedBy();
        if (cb != null)
        {
            // The cause's trace follows on the same line after this marker.
            printStream.print( "        <Caused By -");
            cb.printStackTrace( printStream);
        }
    }
    
    public void printStackTrace( PrintWriter printWriter)
    {
        super.printStackTrace( printWriter);
        Throwable cb = getCausedBy();
        if (cb != null)
        {
            printWriter.print( "        <Caused By -");
            cb.printStackTrace( printWriter);
        }
    }
    
    public void printStackTrace()
    {
        printStackTrace( System.err);
    }
    
    /**
     * Return a RuntimeException that displays as this SystemException
     * @return a RuntimeException that displays as this SystemException
     */
    public RuntimeException getRuntimeException()
    {
        // Each call returns a new wrapper around this same exception.
        return new SystemRuntimeException();
    }
    
    /** 
     * Subclass of RuntimeException that delegates getLocalizedMessage,
     * toString and the three printStackTrace methods to their corresponding
     * methods in the enclosing SystemException.
     */
    public class SystemRuntimeException extends RuntimeException
    {
        public SystemException getSystemException()
        {
            return SystemException.this;
        }
        public String getLocalizedMessage()
        {
            return SystemException.this.getLocalizedMessage();
        }
        public String toString()
        {
            return SystemException.this.toString();
        }
        public void printStackTrace( PrintStream printStream)
        {
            SystemException.this.printStackTrace( printStream);
        }
        public void printStackTrace( PrintWriter printWriter)
        {
            SystemException.this.printStackTrace( printWriter);
        }
        public String getMessage()
        {
            return SystemException.this.getMessage();
        }
        public void printStackTrace()
        {
            SystemException.this.printStackTrace();
        }
        public Throwable fillInStackTrace()
        {
            // Returning the outer exception keeps the wrapper from capturing a stack trace of its
            // own, so printed traces show where the SystemException was created.
            return SystemException.this;
        }
    }
}
