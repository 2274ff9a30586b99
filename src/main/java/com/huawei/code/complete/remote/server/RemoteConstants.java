package com.huawei.code.complete.remote.server;

/**
 * RemoteServer listens on DEFAULT_PORT unless a "-port" argument overrides it.
 */
public class RemoteConstants {

    /**
     * Default port of the AI assist service
     */
    public static final int DEFAULT_PORT = 9876;

    /**
     * Default port of the AI assist service, for local debug
     */
    public static final int DEBUG_PORT = 9877;

}
