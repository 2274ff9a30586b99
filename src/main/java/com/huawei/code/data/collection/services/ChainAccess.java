/*
 * Builds, or loads from a cache file, a two-level table of how often named members are called on
 * scopes whose text starts with an uppercase letter: scope, then member name, then count. The
 * constructor reads `.chains.dat` under the workspace root when it exists. Otherwise it counts
 * call references across every project's AST, keeps pairs seen at least 10 times and serializes
 * the table to that file. `get` returns the inner name-to-count map for one scope.
 */
package com.huawei.code.data.collection.services;

import com.huawei.code.complete.util.ObjectUtil;
import com.huawei.code.data.collection.Workspace;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.collections4.MapUtils;

public class ChainAccess {

    /**
     * Outer key is the scope, inner key is the member name. On the load path the whole map is
     * replaced by the file contents.
     */
    protected Map<String, Map<String, Integer>> map = new HashMap<>();

    public ChainAccess(@Nonnull Workspace workspace) {
        Objects.requireNonNull(workspace);
        File file = new File(workspace.root(), ".chains.dat");

        boolean exists = file.exists();
        if (exists) {
            // The unchecked cast does not check what the file holds. A null load becomes an empty
            // map.
            map = MapUtils.emptyIfNull((Map) ObjectUtil.loadFromFile(file));
        } else {
            Map<String, Integer> counts = new HashMap<>();
            workspace.getProjects().forEach(project -> project.bundle().ast().forEach(element -> {
                if (element.isCallRef()) {
                    String scope = element.scope();
                    // Empty scopes are excluded first, so `charAt(0)` cannot throw.
                    if (scope.length() > 0 && Character.isUpperCase(scope.charAt(0))) {
                        String name = element.name();
                        String key = scope + "." + name;
                        int cnt = counts.getOrDefault(key, 0);
                        counts.put(key, cnt + 1);
                    }
                }
            }));
            counts.forEach((key, value) -> {
                // Pairs called fewer than 10 times are dropped: a count of 9 is omitted, a count
                // of 10 is kept.
                if (value < 10) {
                    return;
                }
                // The key is split at its first dot. A dotted scope such as "Foo.Bar" with member
                // "baz" gives key "Foo.Bar.baz", which is stored as base "Foo" and tail "Bar.baz".
                int dot = key.indexOf('.');
                String base = key.substring(0, dot);
                String tail = key.substring(dot + 1);
                Map<String, Integer> inner = map.computeIfAbsent(base, k -> new HashMap<>());
                inner.put(tail, value);
            });


            // The file is written only on this build path. Later instances read it back instead of
            // recounting.
            try (OutputStream stream = new FileOutputStream(file);
                 OutputStream bufferedOutputStream = new BufferedOutputStream(stream);
                 ObjectOutputStream objectOutputStream = new ObjectOutputStream(bufferedOutputStream)) {
                objectOutputStream.writeObject(map);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Returns null for a scope that is not in the table.
     */
    public Map<String, Integer> get(@Nullable String simpleName) {
        return map.get(simpleName);
    }
}
