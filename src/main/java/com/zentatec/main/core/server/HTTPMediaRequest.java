package com.zentatec.main.core.server;

public class HTTPMediaRequest extends HTTPRequest {

	// the url to download
    protected String url;

    /**
     * Constructor.
     * 
     * @param url
     *        the url to request
     */
    public HTTPMediaRequest(String url, ServerRequestListener listener) {
        super(COMMAND_MEDIA, listener);
        this.url = url;
    }

    /**
     * Gets the specific data for the request
     * 
     * @param buffer
     *        the string buffer to add the data to
     */
    void encodeParams(StringBuffer buffer) {
        encodeParam(buffer, url);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zentatec.main.core.server.HTTPRequest#getUrl(java.lang.String,
     * java.lang.String, boolean)
     */
    public String getUrl(String location, String modifiers, boolean includeParams) {
    	// in this case the url is constructed by encoding parameters
        this.urlPrefix = new StringBuffer(100);
        encodeParams(this.urlPrefix);
        this.urlPrefix.append(modifiers);
        return this.urlPrefix.toString();
    }
    
}
