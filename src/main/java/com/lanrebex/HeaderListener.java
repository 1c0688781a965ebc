package com.lanrebex;

/**
 * Enables you to listen in to the HTTP headers your UserAgent instance is sending and receiving
 *          
 */
public interface HeaderListener {
    /**
     * This method is called whenever the UserAgent sends an HTTP header field.
     * @param fieldName the name of the field
     * @param fieldValue the value of the field
     *           
     */
    void headerSent(String fieldName, String fieldValue);     
    /**
     * This method is called whenever the UserAgent receives an HTTP header field from the server.
     * @param fieldName the name of the field
     * @param fieldValue the value of the field
     *           
     */
    void headerReceived(String fieldName, String fieldValue);
    /**
     * This method should be called before the UserAgent sends headers.
     * @param requestUrl the url being connected to
     *           
     */
    void startOutgoing(String requestUrl);
    /**
     * This method should be called after the UserAgent has finished sending headers.
     *           
     */
    void endOutgoing();
    /**
     * This method should be called before the UserAgent receives headers.
     *           
     */
    void startIncoming();
    /**
     * This method should be called after the UserAgent has finished receiving any headers.
     *           
     */
    void endIncoming();
}
