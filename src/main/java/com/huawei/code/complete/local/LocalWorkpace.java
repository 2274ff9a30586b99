/*
 * A workspace whose root directory is created on construction and whose projects are kept in a
 * plain list. Projects join through createDefaultProject, and known types are either rebuilt from
 * bundles or replaced outright through package-private methods.
 */
package com.huawei.code.complete.local;

import com.huawei.code.data.collection.Workspace;
import com.huawei.code.data.collection.partial.ast.Project;
import com.huawei.code.data.collection.partial.ast.ProjectBundle;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalWorkpace extends Workspace {

    private static final Logger logger = LoggerFactory.getLogger(LocalWorkpace.class);

    protected List<Project> projects = new ArrayList<>();

    /**
     * A failure to create the root is only logged, so construction does not fail on I/O errors.
     */
    public LocalWorkpace(@Nullable File file) {
        super(file);
        try {
            FileUtils.forceMkdir(root());
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Deletes the root and recreates it empty. I/O errors are logged and true is returned
     * regardless.
     */
    public boolean clean() {
        try {
            FileUtils.forceDelete(root());
            FileUtils.forceMkdir(root());
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
        }
        return true;
    }

    public LocalProject createDefaultProject() {
        LocalProject localProject = new LocalProject(root(), this);
        projects.add(localProject);
        return localProject;
    }

    /**
     * Builds a per-jar path under the system temp directory, e.g. lib/foo.jar maps to
     * <tmpdir>/.smart_assist/foo.jar.bndl. Nothing is created on disk here.
     */
    static File getLibraryBundlePath(File jar) {
        String property = System.getProperty("java.io.tmpdir");
        File fl = new File(property, ".smart_assist");
        return new File(fl, jar.getName() + ".bndl");
    }

    /**
     * Returns the live list, so callers also see projects added later.
     */
    @Override
    public List<Project> getProjects() {
        return projects;
    }

    void updateKnownTypes(List<ProjectBundle> allBundles) {
        getKnownTypes().build(this, allBundles);
    }

    void setKnownTypes(Set<String> types) {
        getKnownTypes().set(types);
    }

}
