/*
 * Value object locating one content error by line number, line index and page URL, together with a
 * description. A position of -1 means unknown. Equality compares all four fields, and hashCode
 * draws only on those fields, so equal errors hash alike.
 */
package com.nortedor.nortedor;

import java.io.Serializable;
import java.net.URL;

/**
    This class describes the error found on a specific location on a specific Web document. 
<p>
    It can be treated as a 3D point — line number, line index, and URL of the page on which the error was found.
*/
public class ContentError implements Cloneable, Serializable{
    
    /**
     * Defaults for a position that was never set.
     */
    public static final int InvalidLineNumber = -1;
    public static final int InvalidLineIndex = -1;

    public void setLineNumber(int lineNumber) {
        LineNumber = lineNumber;
    }
    
    public int getLineNumber() {
        return LineNumber;
    }
    protected int LineNumber = InvalidLineNumber;
    
    public void setLineIndex(int lineIndex) {
        LineIndex = lineIndex;
    }
    
    public int getLineIndex() {
        return LineIndex;
    }
    protected int LineIndex = InvalidLineIndex;

    public String getDescription() {
        return Description;
    }
    public void setDescription(String desc) {
        Description = desc;
    }
    protected String Description;
    
    public ContentError(){}
    public ContentError(String desc){
        this();
        setDescription(desc);
    }
    public ContentError(String desc, int lineNumber){
        this(desc);
        setLineNumber(lineNumber);
    }
    public ContentError(String desc, int lineNumber, int lineIndex){
        this(desc);
        setLineNumber(lineNumber);
        setLineIndex(lineIndex);
    }
    
    public boolean equals(Object obj){
        if(obj instanceof ContentError)
            return equals((ContentError)obj);
        return false;
    }
    
    /**
     * All four fields must match. A null URL equals only a null URL, and the same holds for a null
     * description.
     */
    public boolean equals(ContentError err){
        if(err==null)
            return false;
        boolean returns = (this.getLineNumber()==err.getLineNumber())
            && (this.getLineIndex()==err.getLineIndex());
            
        returns = returns && (this.url != null ? this.url.equals(err.getUrl()) : err.getUrl() == null);
            
        if(!returns)
            return false;
        String desc = getDescription();
        if(desc==null)
            return err.getDescription()==null;
        return desc.equals(err.getDescription());
    }
    
    public int hashCode(){
        int returns = 0;
        int it = getLineNumber();
        if(it>0){
            returns = it * 255;
            it = getLineIndex();
            if(it>0){
                returns += it;
            }
        }
        String desc = getDescription();
        if(desc!=null){
            returns |= desc.hashCode();
        }
        if(this.url != null){
        	returns ^= (0xff & this.url.hashCode());
        }
        return returns;
    }
    
    /**
     * Object.clone copies the fields shallowly, so the clone shares the same URL and description
     * objects.
     */
    public Object clone() throws CloneNotSupportedException{
        return super.clone();
    }
    /**
     * Formats as number:index:description, so a default instance prints "-1:-1:null"; the URL is
     * not included.
     */
    public String toString(){
        return getLineNumber() + ":" + getLineIndex() + ":" + getDescription();
    }

    private URL url;
    public URL getUrl(){
    	return this.url;
    }
    
    public void setUrl(URL url){
    	this.url = url;
    }
}
