/*
 * Base for serializable document events sent as asynchronous messages. Each event carries a file
 * path, which may be null, and a System.nanoTime stamp taken when the event is constructed.
 */
package com.huawei.code.complete.local;

import com.huawei.code.complete.remote.server.IAsyncMessage;

import java.io.Serializable;

import javax.annotation.Nullable;

public abstract class AbstractDocumentEvent implements Serializable, IAsyncMessage {
    static final long serialVersionUID = 42L;
    protected String path;
    protected long timestamp;

    public AbstractDocumentEvent(@Nullable String path) {
        this.path = path;
        // A nanoTime value only measures time passed within the same JVM, so the stamp can order
        // events but does not give a wall-clock time.
        this.timestamp = System.nanoTime();
    }

    public String getPath() {
        return path;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
