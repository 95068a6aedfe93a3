/*
 * Declares a store of per-URL Metadata and of references between URLs, with most storage
 * operations able to throw StorageException. It extends ReferencePolicy, so every cache also
 * answers isAcceptingReferences, and it lets MetadataEventListener objects register for changes.
 * Queries return URLEnumeration or StringEnumeration objects rather than collections.
 */
package com.nortedor.nortedor;

import com.bellelor.wrt.validator.WebLink;

import java.net.URL;

public interface MetadataCache extends ReferencePolicy
{
  public URL normalize(URL url);

  public void restore(Metadata metadata) throws StorageException;

  public void deleteMetadata(URL url) throws StorageException;

  public void deleteMetadata(Metadata meta) throws StorageException;

  public void clear() throws StorageException;

  public void put(Metadata metadata) throws StorageException;

  public void setReferences(URL url, WebLink[] data) throws StorageException;

  public void addExternalReference(URL from, URL to) throws StorageException;

  /**
   * Alongside this overload, references can be added with two URLs only or through
   * addInlineReference and addExternalReference, each with its own getter.
   */
  public void addReference(URL from, URL to, boolean inline) throws StorageException;

  public void deleteReferences(URL from) throws StorageException;

  public URLEnumeration getExternalReferences(URL url) throws StorageException;

  public void addInlineReference(URL from, URL to) throws StorageException;

  public URLEnumeration getInlineReferences(URL url) throws StorageException;

  public URLEnumeration listReferences(URL url) throws StorageException;

  /**
   * @param from URL
   * @param to URL
   * @throws StorageException
   * @see #deleteReferences
   */
  public void addReference(URL from, URL to) throws StorageException;

  public URLEnumeration listReferers(URL url) throws StorageException;

  /**
   * Takes an SqlHTMLMetadataCache as a second argument, so callers must have that concrete type at
   * hand.
   */
  public Metadata getMetadata(URL url, SqlHTMLMetadataCache swindow) throws StorageException;

  public URLEnumeration listResponseErrors() throws StorageException;

  public StringEnumeration listHostsByProtocol(String protocol) throws StorageException;

  public StringEnumeration listProtocols() throws StorageException;

  public URLEnumeration getOrderedURLs(URLPattern filter) throws StorageException;

  public URLEnumeration getOrderedURLs() throws StorageException;

  public long countURLs() throws StorageException;

  /**
   * Listener registration declares no StorageException, unlike the storage methods.
   */
  public void addMetadataEventListener(MetadataEventListener l);

  public void removeMetadataEventListener(MetadataEventListener l);

  public void removeAllMetadataEventListeners();

  public int getBrokenLinkCount() throws StorageException;
}
