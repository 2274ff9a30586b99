package com.huawei.code.complete.remote.server;

/**
 * Marker for a client request that is handled synchronously.
 * The response is sent via the sockets.
 */
public interface ISyncMessage {
}
