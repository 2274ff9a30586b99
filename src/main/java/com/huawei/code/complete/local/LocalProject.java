/*
 * A project whose Java sources come from an explicit list of entries, each of which may be a
 * directory or a single file.
 */
package com.huawei.code.complete.local;

import com.huawei.code.data.collection.Workspace;
import com.huawei.code.data.collection.partial.ast.Project;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class LocalProject extends Project {

    private final List<File> sourcesPath = new ArrayList<>();

    public LocalProject(@Nonnull File f, @Nullable Workspace w) {
        super(f, w);
    }

    /**
     * Returns the live entry list, so changes made through addSourceEntry show up here.
     */
    public List<File> sourceEntries() {
        return sourcesPath;
    }

    /**
     * Each entry goes through visitFiles first, and an entry that is itself a non-directory .java
     * file is also added directly. The list is rebuilt on every call.
     */
    @Override
    public List<File> sources() {
        ArrayList<File> files = new ArrayList<>();

        for (File currentFile : sourcesPath) {
            visitFiles(currentFile, currentFile, files);
            if (!currentFile.isDirectory() && currentFile.getName().endsWith(".java")) {
                files.add(currentFile);
            }
        }

        return files;
    }

    void addSourceEntry(File file) {
        sourcesPath.add(file);
    }

}
