/*
 * Common base for summary and error rows: a value per column and the error shown.
 */
package com.bellelor.wrt.swing.diagnostics;

import java.io.Serializable;

abstract class ErrorTableTreeNode implements Serializable 
{
  public abstract Object getValue(int column);
  public abstract SourceError getSourceError();
}
