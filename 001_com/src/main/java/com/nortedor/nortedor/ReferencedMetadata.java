/*
 * Pairs a Metadata with an inline flag, both set by the constructor and read through getters.
 */
package com.nortedor.nortedor;

public class ReferencedMetadata
{
  protected boolean IsInline = false;
  protected Metadata meta;

  public boolean isInline()
  {
    return IsInline;
  }

  public Metadata getMetadata()
  {
    return meta;
  }

  public ReferencedMetadata(boolean isInline, Metadata metadata)
  {
    IsInline = isInline;
    meta = metadata;
  }

}
