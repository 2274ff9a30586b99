/*
 * Request handler that stops the whole server when the request equals TERMINATE; any other
 * request, null included, is ignored, and the reply is always null.
 */
package com.huawei.code.complete.remote.server;

import com.huawei.code.complete.remote.handlers.IRequestHandler;

import javax.annotation.Nullable;

public class CommandsHandler implements IRequestHandler {

    @Override
    public Object processRequest(@Nullable Object requestObject) {
        if (Commands.TERMINATE.equals(requestObject)) {
            RemoteServer.terminate();
        }
        return null;
    }

}
