/*
 * Per-project callbacks keyed by project path: one for source changes, where the delta may be
 * null, and one for setting the project's libraries.
 */
package com.huawei.code.complete.suggestions;

import com.huawei.code.complete.local.IResourceDelta;

import java.util.Collection;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface IProjectBasedService {
  void sourcesChanged(@Nonnull String projectPath, @Nullable IResourceDelta delta);

  void setLibraries(@Nonnull String projectPath, @Nonnull Collection<String> libraries);
}
