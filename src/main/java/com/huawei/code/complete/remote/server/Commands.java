/*
 * String commands sent as socket messages: TERMINATE stops the server, CLOSE precedes a client
 * disconnect.
 */
package com.huawei.code.complete.remote.server;

public class Commands {

    public static final String TERMINATE = "TERMINATE";
    public static final String CLOSE = "CLOSE";

}
