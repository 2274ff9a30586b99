/*
 * Keeps a set of type names persisted to `known_types.dat` as an int count followed by one
 * modified-UTF string per name. The constructor reads that file if present. Otherwise it gathers
 * the import names of every unit of every project and writes the file. `build` adds the declared
 * type names of the given bundles and rewrites the same file with the whole set, imports included.
 * `knows` tests membership and `set` replaces the contents.
 */
package com.huawei.code.data.collection.services;

import com.huawei.code.data.collection.Workspace;
import com.huawei.code.data.collection.partial.ast.ProjectBundle;
import com.huawei.code.data.collection.partial.ast.TypeDeclaration;
import com.huawei.code.data.collection.partial.ast.UnitDeclaration;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class KnownTypes {

    /**
     * A plain HashSet is not thread-safe, so every addition from the parallel streams locks on
     * this set.
     */
    protected final Set<String> types = new HashSet<>();

    public KnownTypes(@Nonnull Workspace w) {
        Objects.requireNonNull(w);
        File knownTypesfile = new File(w.root(), "known_types.dat");
        if (knownTypesfile.exists()) {
            read(knownTypesfile);
        } else {
            // Projects are scanned in parallel, and each unit's imports are added under the lock
            // on the set.
            w.getProjects().parallelStream().forEach(project -> {
                for (UnitDeclaration unit : project.bundle().getUnits()) {
                    synchronized (this.types) {
                        Collections.addAll(this.types, unit.getImports());
                    }
                }
            });
            write(knownTypesfile);
        }
    }
    public void build(@Nonnull Workspace w, @Nonnull List<ProjectBundle> bundleList) {
        Objects.requireNonNull(bundleList);
        Objects.requireNonNull(w);
        File knownTypesfile = new File(w.root(), "known_types.dat");

        bundleList.parallelStream().forEach(bundle -> {
            for (UnitDeclaration unitDeclaration : bundle.getUnits()) {
                synchronized (this.types) {
                    TypeDeclaration[] declaredTypes = unitDeclaration.getDeclaredTypes();
                    for (TypeDeclaration typeDeclaration : declaredTypes) {
                        String name = typeDeclaration.getName();
                        // A name with no dot is replaced by the qualified name. A name that
                        // already contains a dot is stored as-is.
                        if (name.indexOf('.') == -1) {
                            name = typeDeclaration.getQualifiedName();
                        }
                        this.types.add(name);
                    }
                }
            }
        });
        // Rewrites the file from the full set, so the constructor's imports and earlier builds are
        // kept as well.
        write(knownTypesfile);
    }

    private void write(File knownTypesfile) {
        try (DataOutputStream dataOutputStream = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(knownTypesfile)))) {
            dataOutputStream.writeInt(this.types.size());
            for (String s : this.types) {
                // `writeUTF` throws if the encoded string exceeds 65535 bytes. Cutting to 1000
                // characters keeps each entry at 3000 bytes at most, but a cut name no longer
                // matches its full form in `knows`.
                if (s.length() > 1000) {
                    s = s.substring(0, 1000);
                }
                dataOutputStream.writeUTF(s);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private void read(File knownTypesfile) {
        try (DataInputStream input = new DataInputStream(new BufferedInputStream(new FileInputStream(knownTypesfile)))) {
            // Expects exactly the layout produced by `write`: a count, then that many UTF strings.
            int count = input.readInt();
            for (int i = 0; i < count; i++) {
                this.types.add(input.readUTF());
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public boolean knows(@Nullable String scope) {
        return this.types.contains(scope);
    }

    /**
     * Clears and refills the existing set instead of replacing the field, because the field is
     * final. The file is not rewritten.
     */
    public void set(@Nonnull Set<String> types) {
        Objects.requireNonNull(types);
        this.types.clear();
        this.types.addAll(types);
    }
}
