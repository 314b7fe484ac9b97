package com.quanoria.uv.protocol.support;

/**
 * Internet media type (a.k.a. MIME type).
 * 
 * (!) Only most popular types are enumerated in this class. 
 */
public final class InternetMediaType {
    
    public static String AUDIO       = "audio";

    public static String VIDEO       = "video";

    public static String TEXT        = "text";
    
    public static String APPLICATION = "application";

    /**
     * Extracts top-level type from a full media type definition.
     * 
     * @param type full media type
     * @return top-level type
     */
    public static String getTopLevelType(final String type) {
        // Returns the text before the first '/', so "video/mp4" gives "video". Without a slash the
        // whole string is returned. Null throws.
        final int ndx = type.indexOf('/');
        
        return ndx < 0 ? type : type.substring(0, ndx);
    }
    
    private InternetMediaType() {}

}
