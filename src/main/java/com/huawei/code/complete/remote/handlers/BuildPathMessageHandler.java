/*
 * Stores a copy of a BuildPathEvent's library paths in jars, replacing any previous list, and
 * answers true; any other request object yields null, meaning not handled.
 */
package com.huawei.code.complete.remote.handlers;

import com.huawei.code.complete.local.BuildPathEvent;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * request handler for {@link BuildPathEvent}
 */
public class BuildPathMessageHandler implements IRequestHandler {

    protected List<String> jars;

    @Override
    public Object processRequest(@Nullable Object requestObject) {
        if (requestObject instanceof BuildPathEvent) {
            BuildPathEvent event = (BuildPathEvent) requestObject;
            jars = new ArrayList<>(event.libraryPaths);
            return true;
        }

        return null;
    }
}
