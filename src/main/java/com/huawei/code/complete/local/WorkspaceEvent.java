/*
 * A serializable asynchronous message that pairs a workspace path with an optional resource delta.
 */
package com.huawei.code.complete.local;

import com.huawei.code.complete.remote.server.IAsyncMessage;

import java.io.Serializable;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class WorkspaceEvent implements Serializable, IAsyncMessage  {

    private static final long serialVersionUID = -5376357830864096562L;

    public final String path;
    /**
     * May be null when the event carries no change set.
     */
    public final IResourceDelta resourceDelta;

    public WorkspaceEvent(@Nonnull String path, @Nullable IResourceDelta resourceDelta) {
        this.path = path;
        this.resourceDelta = resourceDelta;
    }
}
