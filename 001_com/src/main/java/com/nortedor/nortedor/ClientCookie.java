/*
 * Models an HTTP cookie read from Set-Cookie header text. readCookies splits the text with a
 * character state machine into cookies whose attributes go into a map, then tags each cookie with
 * its source URL. Expiry, domain and path are derived lazily from those attributes or that URL,
 * then cached. Version 0 matches attribute names case-insensitively and takes expiry from
 * "expires"; a Version attribute switches to exact names and Max-Age. Attribute values that fail
 * to parse are recorded as strings in the error list rather than thrown.
 */
package com.nortedor.nortedor;

import java.io.Serializable;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ClientCookie implements Serializable {
	/**
	 * Fallback source for the domain (its host) and the path (its directory) when the matching
	 * attributes are absent.
	 */
	private URL srcURL;
	public URL getSrcURL() {
		return srcURL;
	}
	public void setSrcURL(URL v) {
		this.srcURL = v;
	}
	
    public String getName(){
        return this.name;
    }
    public void setName(String v){
        this.name=v;
    }
    String name;
    
    public String getValue() {
		// The value is stored raw and trimmed only on read, because the parser keeps any spaces
		// that follow '='.
		return (value!=null) ? value.trim() : value; 
	}
	public void setValue(String v) {
		this.value=v;
	}
	
	String value;
    
    /**
     * Defaults to construction time; a version 1 Max-Age is counted from this instant.
     */
    protected long creationTimeMillis = System.currentTimeMillis();
    
    public void setCreationTime(java.util.Date time){
        this.creationTimeMillis = time.getTime();
    }
    public java.util.Date getCreationTime(){
        return new Date(creationTimeMillis);
    }
    
    public boolean isExpired() {
        long expires = getExpirationTimeMillis();
        // -1 means no expiry could be determined, so such a cookie is never reported as expired.
        if(expires==DEFAULT_EXPIRATION_TIME_MILLIS)
            return false;
        return (expires < System.currentTimeMillis());
    }
    
    /**
     * Starts at -2 ("not yet computed"); getExpirationTimeMillis fills it on first use and caches
     * the result.
     */
    protected long expirationTimeMillis = UNKNOWN_EXPIRATION_TIME_MILLIS;
    
    /**
     * Clears the cached expiry so it is recomputed, and sets version 0, which also switches
     * attribute lookup back to case-insensitive. The attributes themselves are kept.
     */
    public void reset(){
    	this.expirationTimeMillis = UNKNOWN_EXPIRATION_TIME_MILLIS;
    	this.setVersion(0);
    }
    
    protected long getExpirationTimeMillis(){
        if(UNKNOWN_EXPIRATION_TIME_MILLIS==expirationTimeMillis){
            // Set before parsing, so an absent or unparseable attribute leaves -1, and the cache
            // stops later calls from parsing again.
            expirationTimeMillis = DEFAULT_EXPIRATION_TIME_MILLIS;
            if(getVersion()==0){
                String expires = getAttribute("expires");
                if(expires!=null){
                    try{
                        Date expirationDate = parseExpires(expires);
                        expirationTimeMillis = expirationDate.getTime();
                    }catch(java.text.ParseException ex){
                        addBadAttribute("expires", expires, ex);
                    }
                }
            }else{
                // Version 1 values may be quoted, so the quotes are stripped before parsing the
                // number.
                String maxAge = version1Value(getAttribute("Max-Age"));
                if(maxAge!=null){
                    try{
                        int maxAgeSeconds = Integer.parseInt(maxAge);
                        if(maxAgeSeconds>0){
                        	// 1000L keeps the product in long arithmetic; 3000000 seconds times
                        	// 1000 would overflow an int. Example: creation 1000000 with Max-Age
                        	// "3600" gives 1000000 + 3600000 = 4600000.
                        	expirationTimeMillis = creationTimeMillis + 1000L * maxAgeSeconds;
                        }else{
                            // A zero or negative Max-Age gives -1, which isExpired treats as not
                            // expired.
                            expirationTimeMillis = DEFAULT_EXPIRATION_TIME_MILLIS;
                        }
                    }catch(NumberFormatException nfe){
                        addBadAttribute("Max-Age", maxAge, nfe);
                    }
                
                }
            }
        }
        return expirationTimeMillis;
    }
    
    /**
     * Sentinels: -2 means the expiry has not been computed yet, and -1 means no expiry is known.
     */
    public static final long UNKNOWN_EXPIRATION_TIME_MILLIS = -2;
    public static final long DEFAULT_EXPIRATION_TIME_MILLIS = -1;
    
    /**
     * Writes the cookie in request-header form. For example, name "id", value "42", version 1 and
     * Path "/" give "id=42; $Path=/". Attribute values are trimmed but not unquoted.
     */
    public StringBuffer append(StringBuffer sb, int version){
        sb.append(getName());
		String value = getValue(); 
		if(value!=null){
			sb.append('=').append(value.trim());
		}
        if(version>0){
            if(containsAttribute("Path")){
                sb.append("; ").append("$Path=").append(getAttribute("Path").trim());
            }
            if(containsAttribute("Domain")){
                sb.append("; ").append("$Domain=").append(getAttribute("Domain").trim());
            }
        }
        return sb;
    }
    
    /**
     * Tried in order: four-digit year first, then two-digit. Locale.US makes English month
     * abbreviations parse regardless of the default locale.
     */
    protected static DateFormat[] expiresFormats = { 
        new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss z", Locale.US), 
        new SimpleDateFormat("dd-MMM-yy HH:mm:ss z", Locale.US), 
    };

    protected java.util.Date parseExpires(String expires) 
            throws java.text.ParseException {

        if(expires==null){
            return null;
        }

        String DAY_OF_WEEK_DELIMITER = ",";

        int index = expires.indexOf(DAY_OF_WEEK_DELIMITER);
        // Everything up to and including the first comma, which holds the weekday, is dropped,
        // unless that comma is the last character.
        if(index>-1 && index<expires.length()-1){
            expires = expires.substring(index + 1);
        }
        
        ParseException ex = null;
        
        // The first format that parses wins; if every format fails, the last ParseException is
        // rethrown.
        for(int expiresFormatsIndex = 0; expiresFormatsIndex < expiresFormats.length; expiresFormatsIndex++){
            try{
                Date returns = expiresFormats[expiresFormatsIndex].parse(expires);
                return returns;
            }catch(ParseException pe){
                ex = pe;
            }
        }
        // Reached only when expiresFormats is empty.
        if(ex==null)
            ex = new ParseException("No expiresFormats!", 0);
        throw ex;
    
    }
    
    /**
     * Attribute name to raw value. Flag attributes such as Secure map to null. The map is created
     * lazily by setAttribute.
     */
    protected Map attributes;
    
	public Map getAttributes() {
		return attributes;
	}

	public void setAttributes(Map v) {
		 this.attributes = v;
	}
	
	/**
	 * Besides storing the value, a "Version" attribute is unquoted, trimmed and parsed into the
	 * version field, so Version="1" sets version 1. A parse failure goes to badVersion.
	 */
	public void setAttribute(String name, String value){
		Map atts = getAttributes();
		if(atts==null){
			atts = new HashMap();
			setAttributes(atts);
		}
		atts.put(name, value);
		if("Version".equals(name)){
			if(value!=null){
				String v = version1Value(getAttribute(name));
				try{
					setVersion(Integer.parseInt(v.trim()));
				}catch(Exception ex){
					badVersion(value, ex);
				}
			}
		}
	}
	
	protected void badVersion(String value, Exception ex){
		addBadAttribute("Version", value, ex);
	}
	
	/**
	 * Created lazily by addBadAttribute; it holds one message string per rejected attribute.
	 */
	List errors;

	public List getErrors() {
		return errors;
	}

	protected void setErrors(List v) {
		 this.errors = v;
	}
	
	protected void addBadAttribute(String name, String value, Exception ex){
		List errors = getErrors();
		if(errors==null){
			errors = new ArrayList();
			setErrors(errors);
		}
		// Example: name Max-Age, value abc gives "Unrecognized attribute 'Max-Age='abc'" followed
		// directly by the exception message.
		errors.add("Unrecognized attribute '"+name+(value==null ? "" : "='"+value+"'")+ex.getMessage());
	}
	
	/**
	 * Records a valueless flag attribute, so containsAttribute finds it while getAttribute returns
	 * null.
	 */
	public void setAttribute(String name){
		setAttribute(name, null);
	}
	
	public boolean containsAttribute(String name){
		Map atts = getAttributes();
		if(name==null || atts==null){
			return false;
		}
		// Below version 1, names match case-insensitively by scanning every key; otherwise only
		// the exact key matches.
		if(getVersion()<1){
			for(Iterator keys = atts.keySet().iterator(); keys.hasNext(); ){
				String key = (String)keys.next();
				if(name.equalsIgnoreCase(key)){
					return true;
				}
			}
			return false;
		}
		return atts.containsKey(name);
	}

	public String getAttribute(String name) {
		Map atts = getAttributes();
		if(name == null || atts==null){
			return null;
		}
		// Version 0 returns the value of the first key matching the name case-insensitively. Other
		// versions need the exact key. Both a missing attribute and a flag attribute give null.
		if(getVersion()==0){
			for(Iterator keys = atts.keySet().iterator(); keys.hasNext(); ){
				String key = (String)keys.next();
				if(name.equalsIgnoreCase(key)){
					return (String)atts.get(key);
				}
			}
			return null;
		}
		String returns = (String)atts.get(name);
		return returns;
	}
    
	/**
	 * Trims the value, and if it is longer than two characters and starts with '"', drops the
	 * first and last character. So "\"abc\"" becomes abc, while a bare "" of length two is kept as
	 * it is.
	 */
	public static String version1Value(String value){
		if(value!=null){
			value = value.trim();
			if(value.length()>2){
				if('"'==value.charAt(0)){
					value = value.substring(1, value.length()-1);
				}
			}
		}
		return value;
	}
	
	/**
	 * 0 until a Version attribute is parsed or setVersion is called; it selects the attribute
	 * lookup and the expiry rules.
	 */
	int version = 0;
	public int getVersion() {
		return version;
	}

	public void setVersion(int v) {
		 this.version = v;
	}
	
	public boolean isSecure(){
		return containsAttribute("Secure");
	}
    
	/**
	 * Cached on first getDomain call; calling setDomain(null) makes the next read derive the
	 * domain again.
	 */
	protected String domain;
	public String getDomain() {
		if(domain==null){
			domain = determineDomain();
		}
		return domain;
	}
	
	/**
	 * The unquoted Domain attribute if present, otherwise the source URL's host, otherwise null.
	 */
	public String determineDomain(){
		String returns = version1Value(getAttribute("Domain"));
		if(returns==null){
			URL u = getSrcURL();
			if(u!=null){
				returns = u.getHost();
			}
		}
		return returns;
	}

	public void setDomain(String v) {
		this.domain = v;
	}
	
	protected boolean isDomainEqual(ClientCookie other){
		String domain = getDomain();
		// Domains compare case-insensitively, and two null domains count as equal.
		return (domain==null) 
			? other.getDomain()==null : domain.equalsIgnoreCase(other.getDomain());
	}
	
	String path;
	public String getPath() {
		if(path==null){
			path = determinePath();
		}
		return path;
	}

	public void setPath(String v) {
		this.path = v;
	}
	
	/**
	 * The unquoted Path attribute if present, otherwise the source URL's file cut after its last
	 * '/', so "/shop/cart.jsp" gives "/shop/".
	 */
	protected String determinePath(){
		String returns = version1Value(getAttribute("Path"));
		if(returns==null){
			URL u = getSrcURL();
			if(u!=null){
				returns = u.getFile();
				if(returns!=null){
					int theEnd = returns.lastIndexOf('/');
					if((theEnd>=0) && (theEnd<returns.length())){
						returns = returns.substring(0, theEnd + 1);
					}
				}
			}
		}
		return returns;
	}
	protected boolean isPathEqual(ClientCookie other){
		String path = getPath();
		// Unlike domains, paths compare case-sensitively.
		return (path==null) 
			? other.getPath()==null : path.equals(other.getPath());
	}
	protected boolean isNameEqual(ClientCookie other){
		String name = getName();
		return (name==null) 
			? other.getName()==null : name.equals(other.getName());
	}
	/**
	 * Two cookies are the same cookie when name, domain and path all match; value, attributes and
	 * expiry are ignored.
	 */
	public boolean isIdentityEqual(ClientCookie other){
		return (other!=null) && isNameEqual(other) && isDomainEqual(other) && isPathEqual(other);
	}
	
    /**
     * Every parsed cookie is given src as its source URL, so its domain and path can fall back to
     * that URL.
     */
    public static ClientCookie[] readCookies(URL src, String text){
    	List rl = splitSetCookiesHeader(text); 
    	ClientCookie[] returns = (ClientCookie[]) rl.toArray(new ClientCookie[rl.size()]);
    	for(int ri = 0; ri < returns.length; ri++){
    		returns[ri].setSrcURL(src);
    	}
    	return returns;
    }
    
    protected static List splitSetCookiesHeader(String header){
        if(header==null)
            return null;
        return splitSetCookiesHeader(header.toCharArray());
    }
    
    
    /**
     * States: 0 skips spaces before a cookie; 1 reads its name; 2 reads its value; 3 reads an
     * attribute name; 4 reads an attribute value; 5 reads an expires value, in which commas do not
     * end the value. -3 marks a valueless attribute ended by ';', and -1 ends the parse. Trace of
     * "a=1; Path=/, b=2": 1 reads "a" up to '=', 2 reads "1" up to ';', 3 reads "Path", 4 reads
     * "/" up to ',', 0 then 1 read "b", and 2 reads "2" up to the end.
     */
    protected static List splitSetCookiesHeader(char[] header){
        ArrayList returns = new ArrayList();
        
        int state = 0;
        int headerIndex = 0;
        
        ClientCookie cookie = null;
        String attName = null;
        
        while(state!=-1){
            switch(state){
            case 0:
                if(headerIndex < header.length){
                    char c = header[headerIndex];
                    // isSpaceChar accepts only Unicode space separators, so a tab is not skipped
                    // and becomes part of the name.
                    if(Character.isSpaceChar(c)){
                        headerIndex++;
                    }else{
                        state = 1;
                    }
                    break;
                }else{
                    state = -1;
                    break;
                }
            case 1: //cookie name
                int nameEnd = headerIndex;
                // The labelled breaks leave both the switch and the loop at a delimiter; running
                // out of input sets state -1, which also ends the loop.
                outer1: while(state==1){
                    if(nameEnd < header.length){
                        char hc = header[nameEnd];
                        switch(hc){
                        case '=':
                            state = 2;
                            break outer1;
                        case ';':
                            state = 3;
                            break outer1;
                        case ',':
                            state = 0;
                            break outer1;
                        default:
                            nameEnd++;
                            break;
                        }
                    }else{
                        state = -1;
                    }
                }
                // Trailing spaces are trimmed from the name; leading ones were already skipped in
                // state 0.
                int nameLen = nameEnd - headerIndex;
                while(nameLen>0 
                        && Character.isSpaceChar(header[headerIndex + nameLen - 1])){
                    nameLen--;
                }
                String name = new String(header, headerIndex, nameLen);

                // A cookie is created even when the name ends at ';' or ',', so "flag;" yields
                // cookie "flag" with a null value.
                cookie = new ClientCookie();
                cookie.setName(name);
                returns.add(cookie);
                
                // Skips past the delimiter; at the end of input this index simply exceeds the
                // array and the parse stops.
                headerIndex = nameEnd + 1;
                break;
            case 2: //cookie value, ended by ';' (attributes follow) or ',' (next cookie)
                int valueEnd = headerIndex;
                outer2: while(state==2){
                    if(valueEnd < header.length){
                        char hc = header[valueEnd];
                        switch(hc){
                        case ',':
                            state = 0;
                            break outer2;
                        case ';':
                            state = 3;
                            break outer2;
                        default:
                            valueEnd++;
                            break;
                        }
                    }else{
                        state = -1;
                    }
                }
                // cookie cannot be null here, because state 2 is entered only from state 1, which
                // creates it. The value is kept untrimmed.
                String value = new String(header, headerIndex, valueEnd - headerIndex);
                cookie.setValue(value);
                
                headerIndex = valueEnd + 1;
                break;
            case 3: //attribute name.
                while(headerIndex < header.length 
                        && Character.isSpaceChar(header[headerIndex])){
                    headerIndex++;
                }
                int attNameEnd = headerIndex;
                outer3: while(state==3){
                    if(attNameEnd < header.length){
                        char hc = header[attNameEnd];
                        switch(hc){
                        case '=':
                            state = 4;
                            break outer3;
                        case ';':
                            state = -3;
                            break outer3;
                        case ',':
                            state = 0;
                            break outer3;
                        default:
                            attNameEnd++;
                            break;
                        }
                    }else{
                        state = -1;
                    }
                }
                attName = new String(header, headerIndex, attNameEnd - headerIndex);
                
                headerIndex = attNameEnd + 1;
                
                // For expires, state 5 replaces whatever ended the name. The null flag stored just
                // below is then overwritten when state 5 stores the date.
                if(attName.equalsIgnoreCase("expires")){
                    state = 5;
                }
                if(state!=4){
                	cookie.setAttribute(attName);
                }
                // -3 only signals that a valueless attribute ended at ';'; once it is recorded,
                // parsing goes on with the next attribute name.
                if(state==-3){
                    state = 3;
                }
                break;
            case 4: //attribute value
            case 5: //attribute value on expires - can contain ',' char.  
                int attValueEnd = headerIndex;
                // In state 5 only ';' or the end of input stop the value, so the comma after the
                // weekday stays in the expires text.
                outer5: while(state==4 || state==5){
                    if(attValueEnd < header.length){
                        char hc = header[attValueEnd];
                        switch(hc){
                        case ',':
                            if(state==4){ // for expires, comma is part of the value
                                state = 0;
                                break outer5;
                            }
                            break;
                        case ';':
                            state = 3;
                            break outer5;
                        default:
                            break;
                        }
                        // Every character that does not end the value advances the index,
                        // including commas while in state 5.
                        attValueEnd++;
                    }else{
                        state = -1;
                    }
                }
                // The attribute value is stored untrimmed; readers such as version1Value trim it
                // later.
                String attValue = new String(header, headerIndex, attValueEnd - headerIndex);
                cookie.setAttribute(attName, attValue);
                
                headerIndex = attValueEnd + 1;
                break;
            default:
                // No state assigned above reaches this branch.
                throw new RuntimeException("bad state "+state);
            }
        }
        return returns;
    }

    /**
     * Sorts cookies with longer paths first, for example "/a/b/" (length 5) before "/" (length 1),
     * because compare returns 1 - 5 = -4; a null path counts as length 0.
     */
    public static final Comparator PATH_LENGTH_COMPARATOR = new CookiePathLengthComparator();

    public static class CookiePathLengthComparator 
            implements Comparator, Serializable {
        
        protected CookiePathLengthComparator(){}
        
        public int compare(Object cookie1, Object cookie2){
            String p1 = ((ClientCookie)cookie1).getPath();
            String p2 = ((ClientCookie)cookie2).getPath();
            int p1Length = (p1 == null) ? 0 : p1.length();
            int p2Length = (p2 == null) ? 0 : p2.length();
            return p2Length - p1Length;
        }
    }
    
}
