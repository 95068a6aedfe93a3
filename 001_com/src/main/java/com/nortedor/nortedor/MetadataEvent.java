/*
 * Carries a change notice about one URL's Metadata: delete, add or update set the URL, possibly
 * the Metadata, and an event type, which the is methods read back. A new event has type -1,
 * matching none of the three.
 */
package com.nortedor.nortedor;

import java.net.URL;
import java.util.EventObject;

public class MetadataEvent extends EventObject implements Cloneable
{
	/**
	 * Constructor for MetadataEvent.
	 * @param source the object on which the event occurred
	 */
	public MetadataEvent(Object source)
	{
		super(source);
	}

  URL url;

  public URL getURL()
  {
    return url;
  }

  protected void setURL(URL url)
  {
    this.url = url;
  }

  Metadata metadata;

  public Metadata getMetadata()
  {
    return metadata;
  }

  protected void setMetadata(Metadata metadata)
  {
    this.metadata = metadata;
  }

  protected int eventType = -1;

  static int EventTypeDelete = 0;
  static int EventTypeUpdate = 1;
  static int EventTypeAdd = 2;

  public boolean isDeleted()
  {
    return eventType == EventTypeDelete;
  }

  public boolean isUpdated()
  {
    return eventType == EventTypeUpdate;
  }

  public boolean isAdded()
  {
    return eventType == EventTypeAdd;
  }

  /**
   * Leaves any earlier Metadata in place; only the URL and type change.
   */
  public void delete(URL url)
  {
    this.url = url;
    eventType = EventTypeDelete;
  }

  /**
   * Takes the URL from the Metadata, so metadata must not be null.
   */
  public void add(Metadata metadata)
  {
    this.url = metadata.getURL();
    this.metadata = metadata;
    eventType = EventTypeAdd;
  }

  public void update(Metadata metadata)
  {
    this.url = metadata.getURL();
    this.metadata = metadata;
    eventType = EventTypeUpdate;
  }

  public String toString()
  {
    StringBuffer returns = new StringBuffer();
    returns.append("Source=").append(getSource());
    // An event never given a type (-1) falls to the else branch and prints as Update.
    if (isAdded())
      returns.append(" Add");
    else if (isDeleted())
      returns.append(" Delete");
    else
      returns.append(" Update");
    returns.append("(").append(getURL()).append(")");
    return returns.toString();
  }

  public Object clone()
  {
  	try
  	{
	  	// Object.clone gives a shallow copy sharing source, URL and Metadata.
	  	return super.clone();
  	}
  	catch (CloneNotSupportedException ce)
  	{
  		ce.printStackTrace();
  		return this;
  	}
  }
}
