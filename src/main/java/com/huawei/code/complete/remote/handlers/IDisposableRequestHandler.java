/*
 * Request handler that also holds resources released through dispose.
 */
package com.huawei.code.complete.remote.handlers;

public interface IDisposableRequestHandler extends IRequestHandler {

    /**
     * dispose request handler
     */
    void dispose();
}
