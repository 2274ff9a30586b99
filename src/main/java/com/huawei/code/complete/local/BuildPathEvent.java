/*
 * Serializable message that names a project and its library paths, both checked for null at
 * construction. The collection is stored as given, not copied, so later changes made by the sender
 * show through.
 */
package com.huawei.code.complete.local;

import com.huawei.code.complete.remote.server.IAsyncMessage;

import java.io.Serializable;
import java.util.Collection;
import java.util.Objects;

import javax.annotation.Nonnull;

public class BuildPathEvent implements Serializable, IAsyncMessage {
    private static final long serialVersionUID = -4932165544566125409L;
    public final String projectPath;
    public final Collection<String> libraryPaths;

    public BuildPathEvent(@Nonnull String projectPath, @Nonnull Collection<String> libraryPaths) {
        Objects.requireNonNull(projectPath);
        Objects.requireNonNull(libraryPaths);
        this.projectPath = projectPath;
        this.libraryPaths = libraryPaths;
    }
}
