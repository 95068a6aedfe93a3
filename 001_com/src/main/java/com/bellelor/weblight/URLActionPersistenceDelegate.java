/*
 * Tells bean XML encoding to rebuild a URLAction by passing its code to the constructor.
 */
package com.bellelor.weblight;

import java.beans.DefaultPersistenceDelegate;
import java.util.logging.Logger;

public class
	URLActionPersistenceDelegate
extends DefaultPersistenceDelegate
{
public URLActionPersistenceDelegate()
{ super(new String[] { "code" });
	}
/**
 * A new instance counts as a change of the old one only when both are equal, meaning the same
 * class and the same code.
 */
protected boolean mutatesTo(Object oldInstance, Object newInstance)
{ return (oldInstance != null) && oldInstance.equals(newInstance);
	}
private static final Logger logger
		= Logger.getLogger(URLActionPersistenceDelegate.class.getName());
};
