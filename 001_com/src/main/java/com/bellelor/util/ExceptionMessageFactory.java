package com.bellelor.util;

import com.bellelor.log.Factory;

import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.commons.logging.Log;

/**
 * Provides common procedures related to exception publication. When Exceptions are
 * published in a verbose manner to an interface there needs to exist a mechanism
 * for translating the Exception or it's "message(s)" into the appropriate language.
 */
public class ExceptionMessageFactory {
    private static Log LOG = Factory.getJCLog(ExceptionMessageFactory.class);
    /**
     * For example "com/bellelor/util/ExceptionMessageFactoryResources".
     */
    private static final String baseName = ExceptionMessageFactory.class.getName().replace('.','/') + "Resources";

    /**
     * Returns the throwable's localized message, formatted by the resource
     * keyed by the throwable's class name when such a resource exists.
     */
    public static String getLocalizedMessage(final Throwable throwable) {
        // This is the fallback result and may be null.
        String returns = throwable.getLocalizedMessage();
        try {
            /**
             * We will get the bundle with the same classLoader
             * as this object to avoid chicken and egg scenarios
             * i.e. there's a plugin (using a different classloader)
             * that raises an exception that our chain knows about
             * but doesn't know how to translate appropriately.
             */
            final ResourceBundle resources = ResourceBundle.getBundle(baseName, Locale.getDefault(), ExceptionMessageFactory.class.getClassLoader());
            if (resources != null) {
                // The key is the exact class name, as "java.sql.SQLException". Keys for
                // superclasses are not consulted. The original message fills {0}, so "DB error:
                // {0}" gives "DB error: " plus the message.
                final String formatSpec = resources.getString(throwable.getClass().getName());
                if (formatSpec != null) {
                    returns = MessageFormat.format(formatSpec, returns);
                }
            }
        }catch (MissingResourceException mre) {
            // A missing bundle and a missing key both end here, and the message is returned
            // unformatted.
            if (LOG.isDebugEnabled()) LOG.debug("getLocalizedMessage(" + throwable + ")");
        }
        return returns;
    }
    protected static void addLocalizedSQLMessages(final List list, SQLException sqle) {
        while (sqle != null) {
            // Walks the getNextException chain from the given exception, skipping null messages.
            final String message = getLocalizedMessage(sqle);
            if (message != null) {
                list.add(message);
            }
            sqle = sqle.getNextException();
        }
    }
    protected static void addLocalizedMessages(final List list, final SystemException se) {
        // The exception's own message is added only when isMessageGiven() is true. Its cause is
        // then expanded by type.
        if (se.isMessageGiven()) {
            list.add(getLocalizedMessage(se));
        }
        final Throwable causedBy = se.getCausedBy();
        if (causedBy instanceof SystemException) {
            addLocalizedMessages(list, (SystemException)causedBy);
        } else if (causedBy instanceof SQLException) {
            addLocalizedSQLMessages(list, (SQLException)causedBy);
        } else if (causedBy != null) {
            // For other causes only one message is added, and it may be null. That cause's own
            // cause is not followed.
            list.add(getLocalizedMessage(causedBy));
        }
    }
    /**
     * Iterates through the chain of exceptions that caused this one and returns
     * their localized messages. If no messages are found then the SystemException's
     * own message is returned from this method.
     */
    protected static String [] getLocalizedSystemExceptionMessages(final SystemException se) {
        final LinkedList returns = new LinkedList();
        addLocalizedMessages(returns, se);
        final int length = returns.size();
        if (length == 0) {
            // With nothing collected, the result is one element holding se's own message, even
            // though isMessageGiven() was false.
            return new String [] {getLocalizedMessage(se)};
        } else {
            return (String [])returns.toArray(new String [length]);
        }
    }
    /**
     * Returns an array of localized messages for the chain of exceptions
     * starting at the given throwable.
     */
    public static String [] getLocalizedMessages(final Throwable messageSource) {
        // Messages come outermost first. A SQL chain whose messages are all null gives an empty
        // array.
        if (messageSource instanceof SQLException) {
            final LinkedList returns = new LinkedList();
            addLocalizedSQLMessages(returns, (SQLException)messageSource);
            return (String [])returns.toArray(new String [returns.size()]);
        } else if (messageSource instanceof SystemException) {
            return getLocalizedSystemExceptionMessages((SystemException)messageSource);
        } else if (messageSource instanceof SystemException.SystemRuntimeException) {
            // The runtime wrapper is unwrapped to its SystemException, so both give the same
            // messages.
            return getLocalizedSystemExceptionMessages(((SystemException.SystemRuntimeException)messageSource).getSystemException());
        } else {
            return new String [] {ExceptionMessageFactory.getLocalizedMessage(messageSource)};
        }
    }
}
