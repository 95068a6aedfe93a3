/*
 * Collects what a parsed document refers to and what went wrong while reading it: a list of
 * WebLink entries for fetchable references, and a list of ContentError messages. Reference specs
 * are resolved against a base URL through URLFactory, with any fragment dropped. When resolution
 * throws MalformedURLException, the spec becomes a ContentError instead of a link. Errors live in
 * two places, a settled array and a pending list filled by addContentError, and getContentErrors
 * folds the pending list into the array on demand. The error methods are synchronized; the link
 * methods are not.
 */
package com.nortedor.nortedor;

import com.bellelor.log.Factory;
import com.bellelor.net.URLFactory;
import com.bellelor.wrt.validator.WebLink;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.logging.Log;

public class ContentsMetadata
{
   private static Log LOG = Factory.getJCLog(ContentsMetadata.class);
   
   private static URL[] EMPTY_URL_ARRAY = new URL[0];

   /**
    * Holds WebLink entries in insertion order; the same link added twice is kept twice.
    */
   private LinkedList links = new LinkedList();

   /**
    * Link to the URL(s) of related elements like
    * images and other documents which can
    * be fetched with implied HTTP GET methods (< href ...>).
    */
   public WebLink[] getLinks()
   {
      // Returns a new array sized to the list, so callers can change the array without touching
      // the list.
      return (WebLink[]) links.toArray(new WebLink[links.size()]);
   }

   /**
    * Add a element used to fetch an inline image or other source.
    */
   public void addLinks(Collection<WebLink> links)
   {
      this.links.addAll(links);
   }

   /**
    * Add an element used to fetch an inline image or other source.
    */
   public void addLinks(WebLink[] links)
   {
      // Views the array as a list and reuses the collection form, so the entries are appended in
      // array order.
      addLinks(Arrays.asList(links));
   }

   /**
    * Records an already resolved URL as an inline link; unlike the four-argument form it sets no
    * base URL or href.
    */
   public void addInlineReference(URL url)
   {
      WebLink link = new WebLink();
      link.setURL(url);
      link.setInline(true);

      links.add(link);
   }

   protected URL getURL(URL context, String spec)
      throws MalformedURLException
   {
      URLFactory urlFactory = URLFactory.getInstance();
      URL returns = urlFactory.getURL(context, spec);

      returns.getFile();
      // Only a URL that has a fragment is rebuilt; one without a fragment is returned exactly as
      // URLFactory resolved it.
      String ref = returns.getRef();
      if (ref != null)
      {
         // Rebuilding from protocol, host, port and file leaves the #ref part out, while a query
         // survives because getFile includes it: a spec of b.html?x=1#top yields b.html?x=1.
         returns = urlFactory.getURL(returns.getProtocol(), returns.getHost(),
                                     returns.getPort(), returns.getFile());
      }

      return returns;
   }

   /**
    * Takes the base URL but builds the same message as the form without it.
    */
   protected void addMalformedURLException(URL base, String spec, String elementName,
                                           String attributeName, MalformedURLException mue)
   {
      addMalformedURLException(spec, elementName, attributeName, mue);
   }

   protected void addMalformedURLException(String spec, String elementName,
                                           String attributeName, MalformedURLException mue)
   {
      // The text is built from whichever of the element and attribute names are non-null, followed
      // by the quoted spec. For element img, attribute src and spec a b, the message reads img
      // src="a b" cannot be checked; with both names null it is just "a b" cannot be checked.
      StringBuffer message = new StringBuffer();

      if (elementName != null)
         message.append(elementName).append(" ");

      if (attributeName != null)
         message.append(attributeName).append("=");

      message.append('"').append(spec).append('"');

      message.append(" cannot be checked");

      ContentError contentError = new ContentError(message.toString());
      // The error goes to the pending list, so it shows up on the next getContentErrors call.
      addContentError(contentError);
   }
   
   
   /**
    * Add an element used to fetch an inline image or other source.
    */
   public void addInlineReference(URL base, String spec, String elementName,
                                  String attributeName)
   {
      try
      {
         // If resolution fails, no link is added at all; the spec is only logged and recorded as a
         // content error.
         URL url = getURL(base, spec);
         WebLink link = new WebLink();

         link.setURL(url);
         // Keeps the base and the raw spec beside the resolved URL, so the reference text as
         // written stays available.
         link.setBaseURL(base);
         link.setHref(spec);
         link.setInline(true);
         
         links.add(link);
         
      }
      catch (MalformedURLException mue)
      {
         LOG.warn("addInlineReference(" + base + ", " + spec + ") unrecognized URL",
                  mue);
         addMalformedURLException(base, spec, elementName, attributeName, mue);
      }
   }
   
   
   private static final ContentError[] EMPTY_CONTENT_ERROR_ARRAY = new ContentError[]{};
   /**
    * Errors encountered when processing this document.
    */
   private ContentError[] contentErrors = EMPTY_CONTENT_ERROR_ARRAY;

   /**
    * Errors added after this instance has been constructed.
    */
   private List addedContentErrors;
   
   public synchronized ContentError[] getContentErrors()
   {
      // Merges only when there are pending errors and the settled array is non-null. Pending
      // errors come first: settled [A] plus pending [B, C] becomes [B, C, A]. The pending list is
      // then dropped, so later calls return that same array until more errors are added.
      if (addedContentErrors != null && contentErrors != null)
      {
         addedContentErrors.addAll(Arrays.asList(contentErrors));
         
         contentErrors = new ContentError[addedContentErrors.size()];
         contentErrors = (ContentError[]) addedContentErrors.toArray(contentErrors);
         
         addedContentErrors = null;
      }
      
      return contentErrors;
   }
   
   /**
    * Set the errors of the content.
    */
   public synchronized void setContentErrors(ContentError[] contentErrors)
   {
      // Replaces the settled array and discards any pending errors that had not been merged yet.
      this.contentErrors = contentErrors;
      this.addedContentErrors = null;
   }
   
   /**
    * Add the errors processing the content.
    */
   public synchronized void addContentError(ContentError contentError)
   {
      // The list is created lazily, so an instance with no added errors never allocates it.
      if (addedContentErrors == null)
         addedContentErrors = new LinkedList();
      
      addedContentErrors.add(contentError);
   }

}
