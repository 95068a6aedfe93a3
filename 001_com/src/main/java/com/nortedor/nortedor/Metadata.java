/*
 * Holds what is recorded about one URL's response: the response code and message, content type,
 * length, last-modified, expiry and last-requested times, the header fields, and transient sets of
 * references, content lines and content errors gathered while content is processed. openConnection
 * prepares a request with the given headers and a conditional If-Modified-Since. updateMetadata or
 * updateHttpConnectionHeader then copy the response into the fields, and updateFromIOException
 * maps a failure onto a response code, negative for local conditions. Static state built when the
 * class loads holds a GMT date parser, an extension-to-type table and the license state, shared by
 * every instance. That state comes from a signed license file or a trial record checked against a
 * digest in user preferences. Reference and referer lists come from the MetadataCache passed to
 * the constructor.
 */
package com.nortedor.nortedor;

import com.bellelor.log.Factory;
import com.bellelor.net.URLConnectionUtilities;
import com.bellelor.net.URLFactory;
import com.bellelor.net.UnknownURISchemaException;
import com.bellelor.net.UnsupportedURISchemaException;
import com.bellelor.net.http.ResponseCodeMessageFactory;
import com.bellelor.util.ExceptionMessageFactory;
import com.bellelor.weblight.MetadataUpdater;
import com.bellelor.weblight.swing.preferences.WebLightPreferences;
import com.nortedor.util.Base64;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.net.UnknownServiceException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.RSAPublicKeySpec;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.prefs.Preferences;

import org.apache.commons.logging.Log;

public class Metadata {
    static private Log LOG = Factory.getJCLog(Metadata.class);
    
    protected static SimpleDateFormat httpDateFormat = null;
    static {
	initHttpDateFormat();
    }

    /**
     * A US locale keeps day and month names in English whatever the default locale is, and the GMT
     * zone makes the trailing zone text and the resulting instant agree with HTTP-style dates.
     */
    protected static void initHttpDateFormat() {
	httpDateFormat = 
	    new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
	TimeZone tz = TimeZone.getTimeZone("GMT");
	if (tz == null) {
	    tz = TimeZone.getDefault();
	}
	httpDateFormat.setTimeZone(tz);
    }
	
    public Metadata(URL url, MetadataCache cache, SqlHTMLMetadataCache htmlCache) {
        this(url, cache);
    }

    /**
     * initInstance runs before Cache and URL are assigned, so an override of that hook must not
     * use either. The stored URL is whatever the cache's normalize returns, so getURL may differ
     * from the argument.
     */
    public Metadata(URL url, MetadataCache cache) {
        initInstance();
        Cache = cache;
        // This value is only set once.
        URL = cache.normalize(url);
    }

    public long getLastRequested() {
        return LastRequested;
    }

    /**
     * Zero is the LAST_REQUESTED_NEVER value and becomes null rather than a Date at the epoch.
     */
    public Date getLastRequestedDate() {
        long millis = getLastRequested();
        if (millis != 0L) {
            return new Date(millis);
        } else {
            return null;
        }
    }

    public void setLastRequested(long date) {
        LastRequested = date;
    }

    /**
     * Stays true until restored() is called; updateMetadata treats a new instance as modified
     * without asking the connection.
     */
    private boolean isNew = true;
    
    public void restored() {
	isNew = false;
    }

    public boolean isNew() {
	return isNew;
    }

    /**
     * Zero means no expiry; toString prints an Expires entry only for a positive value.
     */
    protected long Expiration = EXPIRATION_NEVER;
    public static final long EXPIRATION_NEVER = 0L;

    public long getExpiration() {
        return Expiration;
    }

    public void setExpiration(long date) {
        Expiration = date;
    }

    protected URL URL;

    public URL getURL() {
        return URL;
    }

    protected String ContentType;

    protected Object ContentTypeMetaData = null;

    public Object getContentTypeMetaData() {
        return ContentTypeMetaData;
    }

    public void setContentTypeMetaData(Object cmd) {
        ContentTypeMetaData = cmd;
    }

    /**
     * A null type is rejected here without consulting MetadataUpdater.
     */
    public static boolean isContentTypeHandled(String type) {
        return (type != null && MetadataUpdater.isContentTypeHandled(type));
    }

    public String getContentType() {
        return ContentType;
    }

    /**
     * Returns everything after the first "charset=", for example "text/html; charset=UTF-8" gives
     * "UTF-8"; no content type, or no "charset=" in it, gives null.
     */
    public String getCharSet() {
        String returns = null;
        String contentType = getContentType();
        if (contentType != null) {
            int ci = contentType.indexOf(CHARSET_ATTRIBUTE_PREFIX);
            if (ci > -1 && ci < (contentType.length() - 1)) {
                returns = contentType.substring(ci + CHARSET_ATTRIBUTE_PREFIX.length());
            }
        }
        return returns;
    }

    protected static final String CHARSET_ATTRIBUTE_PREFIX = "charset=";

    /**
     * Null is stored as ContentTypeUnknown, so once this has been called getContentType no longer
     * returns null; the field starts out null until then.
     */
    public void setContentType(String type) {
        if (type == null) {
            type = ContentTypeUnknown;
        }
        ContentType = type;
    }

    public static final String ContentTypeUnknown = "unknown/unknown";

    /**
     * Keys are lowercase extensions without the dot; guessContentTypeFromName lowercases before
     * looking up.
     */
    protected static Hashtable ExtensionContentMap = new Hashtable(4);
    static {
	initExtensionContentMap();
    }

    protected static void initExtensionContentMap() {
        ExtensionContentMap.put("html", "text/html");
        ExtensionContentMap.put("htm", "text/html");
        ExtensionContentMap.put("gif", "image/gif");
        ExtensionContentMap.put("jpg", "image/jpeg");
        ExtensionContentMap.put("xml", "text/xml");
    }

    /**
     * Takes the text after the last dot and lowercases it, so "/docs/Index.HTML" gives "html" and
     * then "text/html". With no dot, a dot only at position 0, or an unlisted extension, the
     * result is ContentTypeUnknown. A null filename throws NullPointerException.
     */
    public static String guessContentTypeFromName(String filename) {
	int extIndex = filename.lastIndexOf(".");
	if (extIndex > 0 && extIndex < filename.length()) {
	    String ext = filename.substring(extIndex + 1).toLowerCase();
	    if (ExtensionContentMap.containsKey(ext)) {
		return (String) ExtensionContentMap.get(ext);
	    }
	}
	return ContentTypeUnknown;
    }
    
    /**
     * The URL's file part is used only while no content type has been set, that is before the
     * first setContentType call.
     */
    public String guessContentType() {
	String returns = getContentType();
	if (returns == null) {
	    returns = guessContentTypeFromName(getURL().getFile());
	    if (returns == null) {
		returns = ContentTypeUnknown;
	    }
	}
	return returns;
    }

    public long getLastModified() {
        return LastModified;
    }

    /**
     * LAST_MODIFIED_NEVER (zero) becomes null rather than a Date at the epoch.
     */
    public Date getLastModifiedDate() {
        long seconds = getLastModified();
        Date lastModified;
        if (seconds != LAST_MODIFIED_NEVER) {
            lastModified = new Date(seconds);
        } else {
            lastModified = null;
        }
        return lastModified;
    }

    public void setLastModified(long time) {
        LastModified = time;
    }

    public static final long LAST_MODIFIED_NEVER = 0L;

    protected long LastModified = LAST_MODIFIED_NEVER;
    protected long LastRequested = LAST_REQUESTED_NEVER;
    public static final long LAST_REQUESTED_NEVER = LAST_MODIFIED_NEVER;
    protected int ContentLength = 0;

    public int getContentLength() {
        return ContentLength;
    }

    public void setContentLength(int length) {
        ContentLength = length;
    }

    protected String ResponseMessage;

    public String getResponseMessage() {
        return ResponseMessage;
    }

    public void setResponseMessage(String response) {
        ResponseMessage = response;
    }

    protected int ResponseCode = 0;

    public int getResponseCode() {
        return ResponseCode;
    }

    public void setResponseCode(int code) {
	ResponseCode = code;
    }

    /**
     * Fields come from the getters. The four lists come from cache queries and each is appended
     * only when it has elements. A StorageException from any query keeps the text built so far and
     * appends the error message. A zero LastModified or LastRequested prints as the epoch date.
     */
    @Override
    public String toString() {
        String returns = "";
        try {
            returns = 
		"{URL=" + getURL() +
                ", ResponseCode=" + getResponseCode() +
                ", ResponseMessage=" + getResponseMessage() +
                ", ContentType=" + getContentType() + 
		", ContentLength=" + getContentLength() +
                ", LastModified=" + new Date(getLastModified()).toString() +
                ", LastRequested=" + new Date(getLastRequested()).toString();
            long exp = getExpiration();
            if (exp > EXPIRATION_NEVER) {
                returns += ", Expires=" + new Date(getExpiration()).toString();
            }
            URLEnumeration urls = listReferences();
            if (urls.hasMoreElements()) {
                returns +=
                    " References=[ " + 
                    urls.toString() +
                    "]";
            }
            urls = listReferers();
            if (urls.hasMoreElements()) {
                returns +=
                    " " + 
                    "ReferedBy=[ " + 
                    urls.toString() +
                    "]";
            }
            urls = getExternalReferences();
            if (urls.hasMoreElements()) {
                returns +=
                    " " + 
                    "ExternalReferences=[ " + 
                    urls.toString() +
                    "]";
            }
            urls = getInlineReferences();
            if (urls.hasMoreElements()) {
                returns +=
                    " " + 
                    "InlineReferences=[ " + 
                    urls.toString() +
                    "]";
            }
            returns += " }";
        } catch (StorageException e) {
            returns += " System Error " + e.getMessage();
        }
        return returns;
    }

    /**
     * Tab-separated fields; the argument order is set by format(MessageFormat).
     */
    static protected MessageFormat defaultFormatter = 
	new MessageFormat("{0}\t{1}\t{2}\t{3}\t{4}\t{5}\t{6}\t{7}\t{8}\t{9}");

    protected MessageFormat getDefaultFormat() {
	return defaultFormatter;
    }

    public String format() {
	return format(getDefaultFormat());
    }

    /**
     * The argument positions are fixed: URL, content type, response code, response message,
     * protocol error, content length, then last-modified, expiration and last-requested as Date
     * objects. A custom formatter must use the same indices.
     */
    public String format(MessageFormat formatter) {
        Object[] args = {getURL(),
                         getContentType(),
                         new Integer(getResponseCode()),
                         getResponseMessage(),
                         getProtocolError(),
                         new Integer(getContentLength()),
                         new Date(getLastModified()),
                         new Date(getExpiration()),
                         new Date(getLastRequested())};
        return formatter.format(args);
    }

    private static Date licenseExpiresDate = null;
    private static final String MINOR_VERSION = "5.0";  // minor version
    public static final String version = "5.0.22"; // Format up to 999.99
    private static String FREE_LINK = "http://www.vendor.example/weblight";
   
    public static final String getVersion() {
        return version;
    }

    public static String getFreeLink() {
        return FREE_LINK;
    }

    public static final String product = "WebLight";
    private static final String licensor = "license@vendor.example";
    /**
     * The shared license state. It is seeded with this version and the free URL limit, and
     * replaced by setLicenseProperties or setTrialLicense.
     */
    private static final Properties licenseProperties = new Properties();

    /**
     * The limit in force until a license verifies, and the one setTrialLicense restores before
     * checking.
     */
    public static final long URL_LIMIT_FREE = 10L;

    private static long licenseUrlLimit = URL_LIMIT_FREE;

    /**
     * A limit of zero means no limit; isLicenseLimitExceeded never reports an excess for it.
     */
    public static final long LICENSE_LIMIT_NONE = 0L;

    static {
	licenseProperties.put("version", Metadata.version);
	licenseProperties.put("url-limit", Long.toString(licenseUrlLimit));
    }

    /**
     * Set only by a successful signature check or trial check; each of those entry points first
     * resets it to false.
     */
    private static boolean licenseVerified = false;
    public static String LICENSE_PROPERTY_STATUS = "status";
    private static String LICENSE_REPORT_MESSAGE = "Contact support@vendor.example.";
    private static String licenseErrorMessage = "No license has been installed";

    /**
     * Maps a serial number to a status text. A license whose serial-no is listed is rejected in
     * setLicenseProperties, with that text as the error and status.
     */
    private static HashMap<String, String> licenseStatuses = new HashMap<String, String>();
    static {
	licenseStatuses.put("640841299", "Refunded");
    }

    /**
     * Returns a copy, so callers cannot change the shared license properties through the result.
     */
    public static final Properties getLicenseProperties() {
	Properties returns = new Properties();
	returns.putAll(licenseProperties);
	return returns;
    }

    public static final String getLicensedTo() {
	return licenseProperties.getProperty("licensed-to");
    }

    public static final long getLicenseLimit() {
	return licenseUrlLimit;
    }

    public static final Date getLicenseExpires() {
	return licenseExpiresDate;
    }

    /**
     * With a limit of 10, a count of 11 gives true and 10 gives false. With LICENSE_LIMIT_NONE the
     * result is always false.
     */
    public static final boolean isLicenseLimitExceeded(int updatedCount) {
	return (licenseUrlLimit != LICENSE_LIMIT_NONE && updatedCount > licenseUrlLimit);
    }
    
    /**
     * The clock is read on each call, so a verified license with an expiry date turns invalid once
     * that time passes, without a new check.
     */
    public static final boolean isLicenseValid() {
        return (licenseVerified && 
		(licenseExpiresDate == null
		 || licenseExpiresDate.getTime() > System.currentTimeMillis()));
    }

    public static String getLicenseErrorMessage() {
        return licenseErrorMessage;
    }

    /**
     * Writes to the path in the system property or the default file name, the same path read when
     * the class loads and by getUserLicenseProperties.
     */
    public static final void saveLicenseProperties(Properties lip) throws IOException {
        OutputStream licenseStream = 
            new FileOutputStream(System.getProperty("com.bellelor.WebLight.license",
						    "weblight.ilf"));
	lip.store(licenseStream, "WebLight license");
	licenseStream.close();
    }

    /**
     * DecimalFormat.parse reads from the start of the text and may stop early, so "5.0.22" parses
     * as 5.0. The license is compatible when this version is at most the license version: license
     * "5.1" against 5.0 gives true, "4.9" gives false. A non-numeric or null version gives false
     * and is logged.
     */
    public static boolean isLicenseVersionCompatible(String licenseVersion) {
	String thisVersion = getVersion();
	boolean returns = false;
	if (thisVersion != null && licenseVersion != null) {
	    try {
		DecimalFormat formatter = new DecimalFormat("###.##");
		Number thisVersionNumber = formatter.parse(thisVersion);
		Number licenseVersionNumber = formatter.parse(licenseVersion);
		returns = (thisVersionNumber.floatValue() <= licenseVersionNumber.floatValue());
	    } catch (ParseException ex) {
		LOG.error("Non-numeric version '" + licenseVersion + "' '" + thisVersion + "'", ex);
	    }
	} else {
	    LOG.error("Unspecified version '" + licenseVersion + "' '" + thisVersion + "'");
	}
	return returns;
    }
    
    /**
     * Resets to unverified with the free limit and an expiry of now, then copies props into the
     * shared properties under the fixed trial licensee name. A nonzero serialNo preference means a
     * trial has already been refused, and the call fails at once. Otherwise the digest stored
     * under "e" decides the path: none stored starts a new trial, and a stored one must match a
     * digest of props. Each failed path marks props with status "Expired". The return value is
     * licenseVerified.
     */
    public static final boolean setTrialLicense(Properties props) {
	licenseVerified = false;
	licenseUrlLimit = URL_LIMIT_FREE;
	licenseExpiresDate = new Date();
	// Trial length in milliseconds; a stored trial is accepted only when x equals serial-no plus
	// exactly this value.
	long thirtyDays = 2678399000L;
	licenseProperties.clear();
	licenseProperties.putAll(props);
	// The signature and status entries are dropped from the shared copy, so getLicenseProperties
	// never returns them.
	licenseProperties.remove("d");
	licenseProperties.remove(LICENSE_PROPERTY_STATUS);
	licenseProperties.setProperty("licensed-to", "support@vendor.example");
	Preferences wlPrefs = Preferences.userNodeForPackage(WebLightPreferences.class);
	// This value lives in a different preferences node from the digest. Once set it blocks every
	// later trial through the outer else branch.
	long serialNo = wlPrefs.getLong("serialNo", 0);
	if (serialNo == 0) {
	    Preferences prefs = Preferences.userNodeForPackage(Metadata.class);
	    // The one-byte default stands for no stored digest; a stored digest is the output of
	    // digest(props).
	    byte[] defaultDigest = { 0 };
	    byte[] storedDigest = prefs.getByteArray("e", defaultDigest);
	    if (Arrays.equals(defaultDigest, storedDigest)) {
		// A new trial starts only when the caller passes empty properties. The fields written into
		// props let the caller keep the trial record, and their digest is stored so later runs can
		// check it.
		if (props.isEmpty()) {
		    licenseVerified = true;
		    long nowLong = System.currentTimeMillis();
		    Date expires = new Date(nowLong + thirtyDays);
		    licenseExpiresDate = expires;
		    props.setProperty("licensed-to", "support@vendor.example");
		    props.setProperty("serial-no", Long.toString(nowLong));
		    props.setProperty("version", MINOR_VERSION);
		    props.setProperty("x", Long.toString(expires.getTime()));
		    licenseProperties.putAll(props);
		    // Only licensed-to, serial-no and x feed the digest, so the version entry is not
		    // checked against it.
		    byte[] digested = digest(props);
		    prefs.putByteArray("e", digested);
		} else {
		    wlPrefs.putLong("serialNo", System.currentTimeMillis());
		    props.setProperty(LICENSE_PROPERTY_STATUS, "Expired");
		}
	    } else {
		try {
		    String to = props.getProperty("licensed-to");
		    if ("support@vendor.example".equals(to)) {
			// The default "1" for both values fails the x == serial + length test. Non-numeric
			// values throw NumberFormatException, which is caught below and treated as expired.
			long serialNumber = Long.parseLong(props.getProperty("serial-no", "1"));
			long expiresMillis = Long.parseLong(props.getProperty("x", "1"));
			if (expiresMillis > System.currentTimeMillis() &&
			    expiresMillis == serialNumber + thirtyDays) {
			    byte[] computedDigest = digest(props);
			    if (Arrays.equals(storedDigest, computedDigest)) {
				licenseExpiresDate = new Date(expiresMillis);
				licenseVerified = true;
			    }
			}
		    }
		    // Covers every failure of the checks above, a wrong licensee, a past or inconsistent
		    // expiry or a digest mismatch, and records the refusal in preferences.
		    if (!licenseVerified) {
			wlPrefs.putLong("serialNo", System.currentTimeMillis());
			props.setProperty(LICENSE_PROPERTY_STATUS, "Expired");
		    }
		} catch (Exception ex) {
		    wlPrefs.putLong("serialNo", System.currentTimeMillis());
		    props.setProperty(LICENSE_PROPERTY_STATUS, "Expired");
		}
	    }
	} else {
	    props.setProperty(LICENSE_PROPERTY_STATUS, "Expired");
	}
	// The URL limit is lifted only for a verified, unexpired trial; otherwise the free limit set
	// at the start stays.
	if (licenseVerified && licenseExpiresDate.getTime() > System.currentTimeMillis()) {
	    licenseUrlLimit = LICENSE_LIMIT_NONE;
	}
	return licenseVerified;
    }

    /**
     * Concatenates licensed-to, serial-no and x with no separators, using "unknown" and "1" for
     * missing values, then hashes the UTF-8 bytes with SHA-1. If either step is unavailable it
     * falls back to the platform encoding or to the unhashed bytes.
     */
    private static byte[] digest(Properties props) {
	String utf8 = "UTF-8";
	StringBuffer sb = new StringBuffer();
	sb.append(props.getProperty("licensed-to", "unknown"));
	sb.append(props.getProperty("serial-no", "1"));
	sb.append(props.getProperty("x", "1"));
	byte[] toDigest;
	try {
	    toDigest = sb.toString().getBytes(utf8);
	} catch (UnsupportedEncodingException ex) {
	    LOG.debug(ex);
	    toDigest = sb.toString().getBytes();
	}
	byte[] returns;
	try {
	    MessageDigest md = MessageDigest.getInstance("SHA-1");
	    returns = md.digest(toDigest);
	} catch(NoSuchAlgorithmException ex) {
	    LOG.debug(ex);
	    returns = toDigest;
	}
	return returns;
    }
    
    /**
     * Copies lip into the shared properties, then runs the checks in order: an "error" entry, a
     * listed serial, version compatibility, expiry, the presence of a licensee, then the RSA
     * signature. Each failure writes a status into lip and returns false with licenseVerified left
     * false. Success sets the URL limit from the license and removes the status from lip.
     */
    public static final boolean setLicenseProperties(Properties lip) {
        licenseVerified = false;
	// Only these keys, and only when present, are signed, in this order; any other entries in the
	// file are not covered by the signature.
	String[] licenseKeys = new String[] { 
	    "version", "licensed-to", "serial-no", "expires", "url-limit"
	};
	try {
	    licenseProperties.clear();
	    licenseProperties.putAll(lip);
	    licenseProperties.remove("d");
	    licenseProperties.remove(LICENSE_PROPERTY_STATUS);
            String errorMessage = lip.getProperty("error");
	    if (errorMessage != null) {
		LOG.debug("license contains error - " + errorMessage);
		lip.setProperty(LICENSE_PROPERTY_STATUS, errorMessage);
		return false;
	    }
            // A license without serial-no never matches a listed status.
            String serialNo = lip.getProperty("serial-no", "");
            String status = licenseStatuses.get(serialNo);
            if (status != null) {
                licenseErrorMessage = status;
                lip.setProperty(LICENSE_PROPERTY_STATUS, licenseErrorMessage);
                return false;
            }
	    String property = lip.getProperty("version", "Unknown");
	    LOG.debug("version " + property);
	    if (!isLicenseVersionCompatible(property)) {
		licenseErrorMessage = "License version '" + property + "' cannot be used with WebLight version '" + getVersion() + "'";
		lip.setProperty(LICENSE_PROPERTY_STATUS, licenseErrorMessage);
		return false;
	    }
	    // A value that does not match the HTTP date pattern throws ParseException. The outer catch
	    // then sets an error message and leaves the license unverified, with no status written
	    // into lip.
	    property = lip.getProperty("expires");
	    if (property != null) {
		licenseExpiresDate = httpDateFormat.parse(property);
		if (licenseExpiresDate.getTime() < System.currentTimeMillis()) {
		    licenseErrorMessage = "License expired " + DateFormat.getDateInstance().format(licenseExpiresDate);
		    lip.setProperty(LICENSE_PROPERTY_STATUS, licenseErrorMessage);
		    return false;
		}
	    } else {
		licenseExpiresDate = null;
	    }
	    property = lip.getProperty("licensed-to");
	    if (property == null) {
		licenseErrorMessage = "License does not name licensee. " + LICENSE_REPORT_MESSAGE;
		lip.setProperty(LICENSE_PROPERTY_STATUS, licenseErrorMessage);
		return false;
	    }
            // The verifier uses MD5withRSA with a fixed public key, built from the embedded
            // modulus and exponent 65537.
            Signature signer = Signature.getInstance("MD5withRSA");
            String modulus = "112502021782941295761050774674303446505693027766841386566773497940575925560708561499757044598935076770123040136386505828534579881252426801096603702097352790372497158666022120459999017312261387034669924019029518497029532033381134491838153730122640901618254178180699566110076381733934881534002046221334531118451";
            RSAPublicKeySpec keySpec = new RSAPublicKeySpec(new BigInteger(modulus),
                                                            new BigInteger("65537"));
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            PublicKey publicKey = keyFactory.generatePublic(keySpec);
            signer.initVerify(publicKey);
            StringBuffer messageBuffer = new StringBuffer();
            // The signed message is "license-by", the licensor, "product" and the product name,
            // then each present key and value. All are concatenated without separators, as bytes
            // in the platform default charset. messageBuffer holds the same text only for the
            // debug log.
            signer.update("license-by".getBytes());
            messageBuffer.append("license-by");
            signer.update(licensor.getBytes());
            messageBuffer.append(licensor);
            signer.update("product".getBytes());
            messageBuffer.append("product");
            signer.update(product.getBytes());
            messageBuffer.append(product);
	    for (int lksIndex = 0; lksIndex < licenseKeys.length; lksIndex++) {
		String key = licenseKeys[lksIndex];
		String value = lip.getProperty(key);
                if (value != null) {
                    signer.update(key.getBytes());
                    messageBuffer.append(key);
                    signer.update(value.getBytes());
                    messageBuffer.append(value);
                }
	    }
	    // Parsed before verification, so a non-numeric url-limit fails through the catch. A
	    // license without url-limit yields 0, which means no limit.
	    long urlLimit = Long.parseLong(lip.getProperty("url-limit", "0"));
            LOG.debug("verifying " + messageBuffer);
            if (signer.verify(Base64.decode(lip.getProperty("d")))) {
		// The license's limit is adopted only after the signature verifies; on failure the
		// previous limit stays.
		licenseUrlLimit = urlLimit;
                LOG.debug("Verified");
                licenseVerified = true;
		licenseErrorMessage = null;
		lip.remove(LICENSE_PROPERTY_STATUS);
            } else {
                licenseErrorMessage = "The license signature could not be verified. " + LICENSE_REPORT_MESSAGE;
                lip.setProperty(LICENSE_PROPERTY_STATUS, licenseErrorMessage);
                LOG.debug("Unverified");
            }
        } catch (Exception ex) {
            LOG.error("setLicenseProperties", ex);
            licenseErrorMessage = "An unexpected problem with the license has been detected (" + ExceptionMessageFactory.getLocalizedMessage(ex) + ". " + LICENSE_REPORT_MESSAGE;
        }
        return licenseVerified;
    }

    private final boolean isUpdateAllowed() throws StorageException {
        return (licenseExpiresDate == null
		|| licenseExpiresDate.getTime() > System.currentTimeMillis());
    }

    /**
     * Copies in 512-byte chunks until read returns end of stream, flushes, and returns the number
     * of bytes copied. Neither stream is closed here.
     */
    protected int write(InputStream input,
                                     OutputStream output) throws IOException {
        int returns = 0;
        byte[] buffer = new byte[512];
	
	boolean gotCR = false;
        int br = input.read(buffer);
        while (br > 0) {
            output.write(buffer, 0, br);
            returns += br;
            br = input.read(buffer);
        }
        output.flush();
        return returns;
    }

    /**
     * Clears the length, times and content type first, then maps the exception type to a response
     * code. The two URI schema exceptions are recognised only when they are also
     * UnknownServiceException instances. A SocketTimeoutException is an InterruptedIOException, so
     * a timeout is recorded as cancelled. A MalformedURLException sets the code but leaves the
     * response message unchanged.
     */
    public void updateFromIOException(IOException ioe) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("updateFromIOException " + getURL(), ioe);
        }
        setLastModified(0L);
        setContentLength(0);
        setExpiration(0);
        setContentType(ContentTypeUnknown);
        if (ioe instanceof UnknownServiceException) {
            setResponseMessage(ioe.getMessage());
            if (ioe instanceof UnknownURISchemaException) {
                setResponseCode(RESPONSE_CODE_UNKNOWN_SCHEMA);
            } else 	if (ioe instanceof UnsupportedURISchemaException) {
                setResponseCode(RESPONSE_CODE_UNSUPPORTED_SCHEMA);
            } else {
                setResponseCode(RESPONSE_CODE_IO_ERROR);
            }
        } else if (ioe instanceof FileNotFoundException) {
            setResponseCode(HttpURLConnection.HTTP_NOT_FOUND);
            setResponseMessage("Not Found");
        } else if (ioe instanceof InterruptedIOException) {
            setResponseCode(RESPONSE_CODE_CANCELLED);
            setResponseMessage("Cancelled");
        } else if (ioe instanceof java.net.MalformedURLException) {
            setResponseCode(RESPONSE_CODE_MALFORMED_URL);
        } else {
            setResponseCode(RESPONSE_CODE_IO_ERROR);
            if (ioe instanceof UnknownHostException) {
                setResponseMessage("Unknown Host");
            } else {
                LOG.warn("Unrecognized exception " + 
                         ioe.getMessage(), ioe);
                setResponseMessage(ioe.getLocalizedMessage());
            }
        }
    }

    /**
     * A new instance is always treated as modified; otherwise URLConnectionUtilities.isModified
     * decides. When the resource is unchanged, only the unchanged flag is updated.
     */
    protected void updateMetadata(URLConnection connection) throws IOException {
        boolean isModified = isNew() || URLConnectionUtilities.isModified(connection);
        setUnchanged(!isModified);
        if (isModified) {
	    if (connection instanceof HttpURLConnection) {
                HttpURLConnection http = (HttpURLConnection)connection;
                int code = http.getResponseCode();
                String message;
                // A partial response is recorded as 200 with the default message for that code.
                if (code == java.net.HttpURLConnection.HTTP_PARTIAL) {
                    code = java.net.HttpURLConnection.HTTP_OK;
                    message = ResponseCodeMessageFactory.getDefaultMessage(code);
                } else {
                    message = http.getResponseMessage();
                }
                setResponseCode(code);
                setResponseMessage(message);
                // For any 3xx code the Location value is resolved against the connection's URL and
                // stored as an inline reference. A missing or malformed location sets the protocol
                // error instead.
                if (code >= HTTPMinRedirect && code <= HTTPMaxRedirect) {
                    String location = http.getHeaderField("Location");
                    if (location != null) {
                        try {
                            addUpdatedInlineReference(URLFactory.getInstance().getURL(connection.getURL(), location));
                        } catch(java.net.MalformedURLException urlException) {
			    setProtocolError("Bad Redirect invalid location - " + location + ": " + urlException);
                        }
                    } else {
                        setProtocolError("Bad Redirect no location");
                    }
                }
            } else {
		// Non-HTTP connections get RESPONSE_CODE_UNKNOWN_OK, which lies inside the OK range. setup
		// therefore sends If-Modified-Since on the next request.
		setResponseCode(RESPONSE_CODE_UNKNOWN_OK);
		setResponseMessage(RESPONSE_MESSAGE_UNKNOWN_OK);
	    }
            setHeaderFields(mapHeaderFields(connection));
	    setLastModified(connection.getLastModified());
	    setContentLength(getObjectLength(connection));
	    setExpiration(connection.getExpiration());
	    setContentType(connection.getContentType());
	}
    }

    public URLConnection openConnection(HeaderMap requestProperties,
						       boolean isContentWanted) throws IOException {
        return openConnection(requestProperties, isContentWanted, 0);
    }

    /**
     * setup adds the conditional header before the method is chosen. Redirects are not followed,
     * so the 3xx code and Location reach updateMetadata. If HEAD is refused the request stays a
     * GET. The timeout goes only to HTTP connections, and URLConnection treats zero as no timeout.
     */
    public URLConnection openConnection(HeaderMap requestProperties,
						       boolean isContentWanted,
                                                       int timeout) throws IOException {
        URLConnection connection = openURLConnection(requestProperties);
        setup(connection);
        if (connection instanceof HttpURLConnection) {
            HttpURLConnection http = (HttpURLConnection)connection;
            http.setInstanceFollowRedirects(false);
            boolean head = !isContentWanted;
            if (head) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("openConnection head " + getURL());
                }
                try {
                    http.setRequestMethod("HEAD");
                } catch (ProtocolException pe) {
                    LOG.warn("openConnection(" + getURL() + ").setRequestMethod(HEAD)", 
                             pe);
                }
            }
            connection.setReadTimeout(timeout);
            connection.setConnectTimeout(timeout);
        }
        return connection;
    }

    /**
     * Drops the collections, unlike deleteContent, which empties them in place.
     */
    protected synchronized void clearTransients() {
        extRefs = null;
        inlineRefs = null;
        contentErrors = null;
        contents = null;
    }

    protected void warn(String message, Exception ex) {
        LOG.warn(message, ex);
    }

    /**
     * Only prints the stack trace; the exception is not rethrown.
     */
    public void handleContentException(WWContentHandlerException exception) throws WWContentHandlerException {
        exception.printStackTrace();
    }

    /**
     * Empties the reference sets, content errors and content lines but keeps the collections.
     */
    public synchronized void deleteContent() throws StorageException {
        deleteReferences();
        if (contentErrors != null) {
            contentErrors.clear();
        }
        if (contents != null) {
            contents.clear();
        }
    }

    /**
     * After cancelUpdate this throws StorageInterruptedException. The addUpdated variant skips
     * that check and is what the response-parsing code calls.
     */
    public synchronized void addExternalReference(URL url) throws StorageException {
        interruptIfCancelled();
        addUpdatedExternalReference(url);
    }

    protected synchronized void addUpdatedExternalReference(URL url) {
        if (extRefs == null) {
            extRefs = new HashSet();
        }
        extRefs.add(url);
    }

    public synchronized void deleteReferences() throws StorageException {
        if (inlineRefs != null) {
            inlineRefs.clear();
        }
        if (extRefs != null) {
            extRefs.clear();
        }
    }

    private HashSet extRefs;

    /**
     * Reads from the cache by URL, not from extRefs.
     */
    public URLEnumeration getExternalReferences() throws StorageException {
        return Cache.getExternalReferences(getURL());
    }

    public synchronized void addInlineReference(URL url) throws StorageException {
        interruptIfCancelled();
        addUpdatedInlineReference(url);
    }

    protected synchronized void addUpdatedInlineReference(URL url) {
        if (inlineRefs == null) {
            inlineRefs = new HashSet();
        }
        inlineRefs.add(url);
    }

    private HashSet inlineRefs;

    public URLEnumeration getInlineReferences() throws StorageException {
        return Cache.getInlineReferences(getURL());
    }

    private boolean isUnchanged = false;

    public void setUnchanged(boolean isUnchanged) {
        this.isUnchanged = isUnchanged;
    }

    public boolean isUnchanged() {
        return isUnchanged;
    }

    /**
     * A 206 is recorded as 200 "Ok". A 304 leaves every field as it was and sets isUnchanged;
     * nothing here resets that flag to false. For a 3xx with a Location, earlier references are
     * cleared and the target is added through addReference as an external reference, so this path
     * fails after a cancel.
     */
    public void updateHttpConnectionHeader(HttpURLConnection http) throws IOException, StorageException {
        int code = http.getResponseCode();
        String message = http.getResponseMessage();
        if (code == HTTP_PARTIAL) { 
            code = HTTP_OK;
            message = "Ok";
        }
        if (code != HTTPUnchanged) {
            setResponseCode(code);
            setResponseMessage(message);
            if (code >= Metadata.HTTPMinRedirect && code <= Metadata.HTTPMaxRedirect) {
                String location = http.getHeaderField("Location");
                if (location != null) {
                    try {
                        deleteReferences();
                        addReference(new java.net.URL(http.getURL(), location));
                    } catch(java.net.MalformedURLException urlException) {
			setProtocolError("Bad Redirect invalid location - " + location + ": " + urlException);
                    }
                } else {
                    setProtocolError("Bad Redirect no location");
                }
            }
            updateConnectionHeader(http);
        } else {
            isUnchanged = true;
        }
    }

    /**
     * The header map is always replaced. The length, times and type change only while the stored
     * code is in the 200 to 299 range, so a redirect keeps the earlier values.
     */
    public void updateConnectionHeader(URLConnection connection) throws IOException, StorageException {
        setHeaderFields(mapHeaderFields(connection));
        if (isHttpResponseCodeOK(getResponseCode())) {
	    setLastModified(connection.getLastModified());
	    setContentLength(getObjectLength(connection));
	    setExpiration(connection.getExpiration());
	    setContentType(connection.getContentType());
	}
    }

    public static final int HTTP_PARTIAL = 206;
    public static final int HTTP_RANGE_NOT_SATISFIABLE = 416;
    public static final int HTTPMinRedirect = HttpURLConnection.HTTP_MULT_CHOICE;
    /**
     * Redirect codes span 300 to 399.
     */
    public static final int HTTPMaxRedirect = HttpURLConnection.HTTP_MULT_CHOICE + 99;
    public static final int HTTPMinOK = HttpURLConnection.HTTP_OK; 
    public static final int HTTPMaxOK = HttpURLConnection.HTTP_OK + 99;
    /**
     * 299 marks success from a non-HTTP connection; it falls inside isHttpResponseCodeOK's range.
     */
    public static final int RESPONSE_CODE_UNKNOWN_OK = HTTPMaxOK;
    public static final String RESPONSE_MESSAGE_UNKNOWN_OK = "Unknown";
    public static final int HTTP_OK = HTTPMinOK;
    public static final int HTTPUnchanged = HttpURLConnection.HTTP_NOT_MODIFIED;
    /**
     * Negative codes are local conditions, not HTTP status values; BadResponseCode shares the
     * value -1.
     */
    public static final int RESPONSE_CODE_IO_ERROR = -1;
    public static final int RESPONSE_CODE_UNKNOWN_SCHEMA = -3;
    public static final int RESPONSE_CODE_UNSUPPORTED_SCHEMA = -4;
    public static final int RESPONSE_CODE_UNNECESSARY_SLASHES = -5;
    public static final int BadResponseCode = -1;
    public static final int NewResponseCode = 0;
    public static final int LimitExceededResponseCode = -6;
    public static final int RESPONSE_CODE_CANCELLED = -2;
    public static final int RESPONSE_CODE_MALFORMED_URL = -7;

    private boolean updateCancelled = false;
    
    public boolean isUpdateCancelled() {
        return updateCancelled;
    }

    /**
     * Only allowed before setUpdated(true). The flag set here is never cleared, so every later add
     * of a reference, content line or error throws StorageInterruptedException.
     */
    public synchronized void cancelUpdate(String message) throws StorageException {
        if (!isUpdated()) {
            updateCancelled = true;
            setResponseMessage(message != null ? message : "Cancelled");
            setResponseCode(RESPONSE_CODE_CANCELLED);
            setContentLength(0);
            setContentType(ContentTypeUnknown);
            setLastModified(0L);
            setExpiration(0L);
            deleteContent();
        } else {
            LOG.warn("Cannot cancel complete update " + getURL());
        }
    }

    /**
     * "Content-Range: bytes 0-99/1234" gives 1234, the full object size rather than the part sent.
     * A non-numeric total such as "*" prints the exception and falls back to the connection's
     * content length.
     */
    protected int getObjectLength(URLConnection connection) {
	String contentRange = connection.getHeaderField("Content-Range");
	if (contentRange != null) {
	    int totalI = contentRange.indexOf('/');
	    if (totalI != -1) {
		try {
		    int returns = Integer.parseInt(contentRange.substring(totalI + 1));
		    return returns;
		} catch (NumberFormatException nfe) {
		    nfe.printStackTrace();
		}
	    }
	}
	return connection.getContentLength();
    }

    HeaderMap headerFields;

    /**
     * Created on first access, so the result is never null.
     */
    public HeaderMap getHeaderFields() {
        if (headerFields == null) {
            headerFields = new HeaderMap();
        }
        return headerFields;
    }

    public void setHeaderFields(HeaderMap v) {
        this.headerFields = v;
    }

    /**
     * An HTTP connection reports the status line at index 0 with a null key, so reading starts at
     * index 1 in that case. Reading stops at the first null key after that.
     */
    protected HeaderMap mapHeaderFields(URLConnection connection) {
        HeaderMap returns = new HeaderMap();
	int hfIndex = 0;
	String hfName = connection.getHeaderFieldKey(hfIndex);
	if (hfName == null) {
	    hfIndex = 1; // skip HTTP status response id:.
	    hfName = connection.getHeaderFieldKey(hfIndex);
	}
	while (hfName != null) {
	    returns.setHeader(hfName, connection.getHeaderField(hfIndex));
	    hfIndex++;
	    hfName = connection.getHeaderFieldKey(hfIndex);
	}
        return returns;
    }

    public static boolean isHttpResponseCodeOK(int code) {
        return (HTTPMinOK <= code && code <= HTTPMaxOK);
    }

    public static boolean isHttpResponseCodeTempRedirect(int code) {
        return (code == HttpURLConnection.HTTP_MOVED_TEMP);
    }

    public static boolean isHttpResponseCodeRedirect(int code) {
        return (code >= Metadata.HTTPMinRedirect &&
                code <= Metadata.HTTPMaxRedirect);
    }

    public boolean isResponseCodeOk() {
        return isHttpResponseCodeOK(getResponseCode());
    }

    public boolean isResponseCodeRedirect() {
        return isHttpResponseCodeRedirect(getResponseCode());
    }

    public boolean isIOError() {
        return getResponseCode() == RESPONSE_CODE_IO_ERROR;
    }

    /**
     * If-Modified-Since is sent only when the last response was OK and a modification time is
     * known, with IfModifiedOffset added: a time of T becomes T + 6100 milliseconds. Caches are
     * disabled for every request.
     */
    protected void setup(URLConnection connection) {
        if (Metadata.isHttpResponseCodeOK(getResponseCode())) {
            long modified = getLastModified();
            if (modified > 0) {
                connection.setIfModifiedSince(modified + IfModifiedOffset);
            }
        }
        connection.setUseCaches(false);
        connection.setDoInput(true);
        connection.setAllowUserInteraction(true);
    }

    /**
     * Also kept in lastConnection.
     */
    public URLConnection openURLConnection() throws IOException {
        lastConnection = getURL().openConnection();
        return lastConnection;
    }

    private URLConnection lastConnection = null;

    /**
     * Each non-null header name becomes a request property; this must happen before the connection
     * connects.
     */
    protected URLConnection openURLConnection(HeaderMap headers) throws IOException {
        URLConnection returns = openURLConnection();
        String[] names = headers.getNames();
	for (int namesIndex = 0; namesIndex < names.length; namesIndex++) {
	    String name = names[namesIndex];
	    if (name != null) {
		returns.setRequestProperty(name, headers.getHeader(name));
	    }
	}
        return returns;
    }

    static protected int IfModifiedOffset = 6100;

    /**
     * Starts at index 1, skipping the status line of an HTTP response, and stops at the first null
     * key.
     */
    public static void printURLHeader(PrintStream out, URLConnection con) {
        out.println("Headers");
        String key;
        int i = 1;
        while ((key = con.getHeaderFieldKey(i)) != null) {
            out.println(key + "=" + con.getHeaderField(i++));
        }
    }

    public URLEnumeration listReferences() throws StorageException {
        return Cache.listReferences(getURL());
    }

    /**
     * Recorded as an external reference, so the cancel check applies.
     */
    public void addReference(URL referTo) throws StorageException {
	addExternalReference(referTo);
    }

    public URLEnumeration listReferers() throws StorageException {
        return Cache.listReferers(getURL());
    }

    public void setProtocolError(String message) {
	ProtocolError = message;
    }

    public String getProtocolError() {
	return ProtocolError;
    }

    protected String ProtocolError;

    MetadataCache Cache;

    /**
     * Called from the constructor before Cache and URL are set.
     */
    protected void initInstance() {
    }

    private TreeMap contents;

    /**
     * A TreeMap keeps lines ordered by number; adding the same line number twice keeps the later
     * text.
     */
    public synchronized void addContentLine(int lineNumber, String text) throws StorageException {
        interruptIfCancelled();
        if (contents == null) {
            contents = new TreeMap();
        }
        contents.put(new Integer(lineNumber), text);
    }

    protected void interruptIfCancelled() throws StorageInterruptedException {
        if (updateCancelled) {
            throw new StorageInterruptedException();
        }
    }

    private LinkedList contentErrors;

    /**
     * Errors keep their insertion order and duplicates are kept.
     */
    public void addContentError(ContentError error) throws StorageException {
        interruptIfCancelled();
        if (contentErrors == null) {
            contentErrors = new LinkedList();
        }
        contentErrors.add(error);
    }

    private boolean updated;

    public boolean isUpdated() {
	return updated;
    }

    public void setUpdated(boolean updated) {
	this.updated = updated;
    }

    /**
     * Copies the eight scalar attributes only; headers, references, content and the flags are left
     * as they are. A null content type becomes ContentTypeUnknown.
     */
    public void copyAttributes(MetadataBean from) {
        setContentLength(from.getContentLength());
        setContentType(from.getContentType());
        setExpiration(from.getExpiration());
        setLastModified(from.getLastModified());
        setLastRequested(from.getLastRequested());
        setProtocolError(from.getProtocolError());
        setResponseCode(from.getResponseCode());
        setResponseMessage(from.getResponseMessage());
    }

    /**
     * Reads the same license file. When licensed-to equals the trial licensee, ignoring case, the
     * licensee, serial and product entries are removed. A missing file yields empty properties,
     * while other I/O errors propagate. The stream is closed in every case.
     */
    public static Properties getUserLicenseProperties() throws IOException {
	InputStream licenseStream = null;
	String licenseFileName = 
	    System.getProperty("com.bellelor.WebLight.license",
				"weblight.ilf");
	Properties lip;
	try {
	    licenseStream = new FileInputStream(licenseFileName);
	    lip = new Properties();
	    lip.load(licenseStream);
	    String licensedTo = lip.getProperty("licensed-to");
	    if (licensedTo != null &&
		"support@vendor.example".equalsIgnoreCase(licensedTo)) {
		lip.remove("licensed-to");
		lip.remove("serial-no");
		lip.remove("product");
	    }
	} catch (FileNotFoundException ex) {
	    LOG.info("License file " + licenseFileName + " not found", ex);
	    lip = new Properties();
	} finally {
	    if (licenseStream != null) {
		try {
		    licenseStream.close();
		} catch (IOException ex) {
		    LOG.error("Error closing user license file " +
			      licenseFileName, ex);
		}
	    }
	}
	return lip;
    }


    private String overrideContentType;
    
    public String getOverrideContentType()
    {
        return overrideContentType;
    }

    public void setOverrideContentType( final String overrideContentType )
    {
        this.overrideContentType = overrideContentType;
    }

    /**
     * A non-null override wins over the type reported by the connection.
     */
    public String getPreferredContentType() {
        return overrideContentType == null ? getContentType() : overrideContentType; 
    }

    static {
        // Runs after every other static initializer, so the date parser, license properties and
        // status table already exist. Any failure, including a missing file, is only logged, which
        // leaves the free limit and an unverified license.
        try {
            InputStream licenseStream = 
                new FileInputStream(System.getProperty("com.bellelor.WebLight.license",
						       "weblight.ilf"));
            Properties lip = new Properties();
            lip.load(licenseStream);
            licenseStream.close();
            setLicenseProperties(lip);
        } catch(Exception ex) {
            LOG.debug("Cannot open license file " + 
                      System.getProperty("com.bellelor.WebLight.license",
					 "weblight.ilf"), ex);
        }
    }
}
