package com.zentatec.main.core.server;

/**
 * Fetches a ready-made URL as given, without the server prefix or encoded parameters.
 */
public class HTTPDownloadResourceRequest extends HTTPRequest {

    private String url;
    
    public HTTPDownloadResourceRequest(final String url, final ServerRequestListener listener) {
        // COMMAND_MEDIA makes notifyResponse report code 100 without reading result headers.
        super(COMMAND_MEDIA, listener);
        this.url = url;
    }

    /**
     * Empty because getUrl returns the stored URL unchanged.
     */
    @Override
    void encodeParams(final StringBuffer sb) {

    }

    /*
     * (non-Javadoc)
     * @see
     * com.zentatec.main.core.server.HTTPRequest#getUrl(java.lang.String, java.lang.String, boolean)
     */
    @Override
    public String getUrl(final String location, final String modifiers, boolean includeParams) {
        return this.url;
    }

}
