/*
 * Signals failures in reading, saving or opening projects as a SystemException, carrying a message
 * and, where one exists, the underlying cause.
 */
package com.bellelor.weblight;

import com.bellelor.util.SystemException;

/**
  * A class for WebLight-specific exceptions.
  */
public class
  ProjectManagerException
extends SystemException
{
  protected ProjectManagerException()
  {}
  public ProjectManagerException(String msg)
  { super(msg);
  }
  public ProjectManagerException(Throwable cause, String msg)
  { super(cause, msg); }
}
