package com.huawei.code.complete.remote.handlers;

/**
 * Shared contract for message handlers. A null result means the message was not for this handler.
 */
public interface IRequestHandler {
    /**
     * process request (message received from server)
     *
     * @param requestObject message received from server
     * @return result response to server, if for some reason can't process request
     *      then return null
     */
    Object processRequest(Object requestObject);
}
