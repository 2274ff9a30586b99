package com.huawei.code.complete.remote.server;

/**
 * Marker for a client request that is handled asynchronously.
 * No response is sent via the sockets.
 */
public interface IAsyncMessage {
}
