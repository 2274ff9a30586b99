/*
 * Supplies semantic features of library methods. The constructor loads a bundled resource into an
 * exact-match map keyed by declaration and number. features() answers from that map first, then
 * from a small LRU cache, and otherwise merges the flags of the related methods found by
 * OverloadsCalculator.MethodFiller and caches the result. One shared instance is created when the
 * class loads.
 */
package com.huawei.code.complete.bundle;

import com.huawei.code.complete.context.parameters.OverloadsCalculator;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class MethodSemanticInfoStorage {
    private static final int CACHE_CAPACITY = 100;
    private final Map<PKey, MethodSemanticFeatures> storage = new HashMap<>();
    /**
     * Holds merged results for keys absent from storage, at most 100 entries; empty results are
     * cached too.
     */
    private final Map<PKey, MethodSemanticFeatures> cache = new LRUCache<>(CACHE_CAPACITY);


    /**
     * Two keys are equal when num matches and the declarations are equal by
     * MethodDeclaration.equals, which includes the declaration's own method index.
     */
    public static class PKey {
        public final MethodDeclaration methodDeclaration;
        public final int num;

        public PKey(@Nonnull MethodDeclaration methodDeclaration, int num) {
            this.methodDeclaration = Objects.requireNonNull(methodDeclaration);
            this.num = num;
        }

        @Override
        public int hashCode() {
            return Objects.hash(methodDeclaration, num);
        }

        @Override
        public boolean equals(@Nullable Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof PKey)) {
                return false;
            }
            PKey pKey = (PKey) obj;

            return num == pKey.num && Objects.equals(methodDeclaration, pKey.methodDeclaration);
        }
    }

    private static final MethodSemanticInfoStorage INSTANCE = new MethodSemanticInfoStorage();

    public static MethodSemanticInfoStorage getInstance() {
        return INSTANCE;
    }

    public MethodSemanticInfoStorage() {
        String src = "/well_known_methods_semantic.dat";
        // Resource layout: an int record count, then for each record a UTF class name, an int
        // address, an int number, a flag byte that is 1 when a UTF magic-values string follows,
        // and a short of flag bits.
        try (InputStream resourceAsStream = MethodSemanticInfoStorage.class.getResourceAsStream(src);
             DataInputStream ds = new DataInputStream(resourceAsStream)) {
            int size = ds.readInt();
            for (int i = 0; i < size; i++) {
                String clazz = ds.readUTF();
                // The class must resolve to a ClassDeclaration, and its bundle becomes the owner
                // of the method view.
                ClassDeclaration declaration = (ClassDeclaration) BundleManager.getInstance().resolve(clazz);
                int addr = ds.readInt();
                //-1 because we do not know actual num
                MethodDeclaration declaration1 = new MethodDeclaration(declaration, declaration.bundle, addr, (short) -1);
                int num = ds.readInt();
                PKey path = new PKey(declaration1, num);
                byte b = ds.readByte();
                MethodSemanticFeatures features = new MethodSemanticFeatures();
                if(b == 1){
                    features.magicValues = ds.readUTF();
                }
                features.kind = ds.readShort();
                storage.put(path, features);
            }
        } catch (IOException e) {
            // Read failures are rethrown unchecked; since INSTANCE is built in a static
            // initializer, a failure here breaks loading of the class.
            throw new IllegalArgumentException(e);
        }
    }

    public MethodSemanticFeatures features(@Nonnull MethodDeclaration declaration, int num) {
        Objects.requireNonNull(declaration);
        PKey key = new PKey(declaration, num);
        if (this.storage.containsKey(key)) {
            return this.storage.get(key);
        }
        if (cache.containsKey(key)) {
            return cache.get(key);
        }
        // Merging ORs only the kind bits, so the result never carries magicValues; e.g. related
        // methods with kinds 1 and 8 give 9.
        List<MethodDeclaration> fill = new OverloadsCalculator.MethodFiller(true).
                fill(declaration.declaringClass(), declaration.getName(), declaration.getType(), BundleManager.getInstance());
        MethodSemanticFeatures sf = new MethodSemanticFeatures();
        for (MethodDeclaration m : fill) {
            MethodSemanticFeatures features = storage.get(new PKey(m, num));
            if (features != null) {
                sf.kind |= features.kind;
            }
        }
        cache.put(key, sf);
        return sf;
    }

}
