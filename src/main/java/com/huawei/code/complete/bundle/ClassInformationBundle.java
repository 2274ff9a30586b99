/*
 * Loads a binary class-information bundle from a URL, a file or a byte array, and answers lookups
 * over it without decoding every class up front. init reads these parts in order: one unused
 * leading int, the name table into NameStorage, a table of name id to relative address pairs, the
 * length of the class data region, and a header of feature layers followed by their data.
 * ClassDeclaration objects are created on demand as views into the shared Bundle buffer at
 * initAddr plus the stored address, so each lookup and each iteration step builds a new instance.
 * The subtype and returning-type indexes are filled lazily, on first use, by walking all classes.
 */
package com.huawei.code.complete.bundle;

import com.carrotsearch.hppc.IntIntHashMap;
import com.carrotsearch.hppc.cursors.IntIntCursor;
import com.google.common.io.ByteStreams;
import com.huawei.code.complete.util.ClassUtil;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * Класс, через который можно получить все нужные нам данные об api классов.
 */
public class ClassInformationBundle implements Iterable<ClassDeclaration> {
    /**
     * Maps class names to int ids; the same instance is handed to Bundle and to every feature
     * layer.
     */
    private NameStorage storage;
    public Bundle bundle;
    /**
     * Name id to class address relative to initAddr; its key set decides which classes the bundle
     * contains and the order of iteration.
     */
    private IntIntHashMap clazzToAddr;
    /**
     * Absolute offset in the input bytes where the class data region begins, which is the number
     * of bytes taken by everything read before it.
     */
    private int initAddr;
    /**
     * One layer per feature class listed in the layer header; get(declaration, clazz) returns null
     * for a class with no entry.
     */
    private Map<Class<? extends SimpleFeatures>, SimpleFeatureLayer<?>> simpleFeatureLayerHashMap;
    /**
     * Built on the first call to findAllSubTypes and kept for later calls.
     */
    private SubTypesCache subTypesCache;
    /**
     * Built on the first call to findAllReturningInThisBundle and kept for later calls.
     */
    private ReturningCache cache;

    /**
     * Reads the whole stream into memory before parsing; the stream is closed even if init throws.
     */
    public ClassInformationBundle(@Nonnull URL resource) throws IOException {
        Objects.requireNonNull(resource);
        try (InputStream stream = resource.openStream()) {
            init(ByteStreams.toByteArray(stream));
        }
    }

    /**
     * Возвращает {@link ClassDeclaration}, соответствующий переданной строке
     *
     * @param name полное имя класса, для которого запрашивается информация.
     * @return {@link ClassDeclaration}, соответствующий переданной строке<br/>
     * или null если такой класс отсуствует в bundle
     */
    public ClassDeclaration get(@Nonnull String name) {
        Objects.requireNonNull(name);
        int i = storage.get(name);
        // Only an id present in clazzToAddr counts as a hit, and a new ClassDeclaration is built
        // on each call.
        if (clazzToAddr.containsKey(i)) {
            return new ClassDeclaration(bundle, initAddr + clazzToAddr.get(i));
        }
        return null;
    }

    /**
     * Возвращает список {@link ClassDeclaration}, представляющих собой подклассы
     * указанного класса
     *
     * @param name - имя необходимого нам класса
     * @return список всех наследников
     */
    List<ClassDeclaration> findAllSubTypes(String name) {
        if (subTypesCache == null) {
            subTypesCache = new SubTypesCache();
            for (IClassDeclaration iClassDeclaration : this) {
                subTypesCache.register(((ClassDeclaration) iClassDeclaration));
            }
        }
        return subTypesCache.findSubtypes(name);
    }

    /**
     * Возвращает все классы, которые начинаются с указанной строки.
     *
     * @param prefix строка с которой начинаются искомые классы
     * @return найденные классы
     */
    Collection<? extends IClassDeclaration> findAllStarting(String prefix) {
        ArrayList<IClassDeclaration> result = new ArrayList<>();
        // Matches either the whole simple name or the part after its first '$'; a simple name like
        // A$Ab with prefix A passes both checks and is added twice.
        for (IClassDeclaration c : this) {
            String simpleName = c.getSimpleName();
            if (simpleName.startsWith(prefix)) {
                result.add(c);
            }
            int index = simpleName.indexOf('$');
            if (index != -1 && simpleName.substring(index + 1).startsWith(prefix)) {
                result.add(c);
            }
        }
        return result;
    }

    /**
     * Adapts a ByteBuffer to InputStream by consuming from the buffer's current position, so reads
     * move the shared buffer's position; init relies on this to parse the layer header in place.
     * After close the reference is dropped, and read, skip and available then throw IOException.
     */
    static class ByteBufferInputStream extends InputStream {

        ByteBufferInputStream(ByteBuffer byteBuffer) {
            this.byteBuffer = byteBuffer;
        }

        ByteBuffer byteBuffer;

        @Override
        public int read() throws IOException {
            if (byteBuffer == null) {
                throw new IOException("read on a closed InputStream");
            }
            if (byteBuffer.remaining() == 0) {
                return -1;
            }
            // Masks to 0..255 as InputStream requires, so a byte 0xFF comes back as 255 and not as
            // -1, which means end of stream.
            return byteBuffer.get() & 0xFF;
        }

        @Override
        public int read(@Nonnull byte[] b) throws IOException {
            if (byteBuffer == null) {
                throw new IOException("read on a closed InputStream");
            } else {
                return this.read(b, 0, b.length);
            }
        }

        public int read(@Nonnull byte[] bytes, int off, int lenength) throws IOException {
            if (byteBuffer == null) {
                throw new IOException("read on a closed InputStream");
            } else if (off >= 0 && lenength >= 0 && lenength <= bytes.length - off) {
                if (lenength == 0) {
                    return 0;
                } else {
                    int len = Math.min(byteBuffer.remaining(), lenength);
                    if (len == 0) {
                        return -1;
                    } else {
                        byteBuffer.get(bytes, off, len);
                        return len;
                    }
                }
            } else {
                throw new IndexOutOfBoundsException();
            }
        }

        public long skip(long number) throws IOException {
            if (byteBuffer == null) {
                throw new IOException("skip on a closed InputStream");
            } else if (number <= 0L) {
                return 0L;
            } else {
                // Clamps to int range and to the bytes left, e.g. 10 remaining and a request of 50
                // skips 10 and returns 10.
                int nInt = (int) Math.min(number, Integer.MAX_VALUE);
                int skip = Math.min(byteBuffer.remaining(), nInt);
                byteBuffer.position(byteBuffer.position() + skip);
                return skip;
            }
        }

        public void close() {
            this.byteBuffer = null;
        }

        /**
         * mark does nothing and reset always fails, consistent with markSupported returning false.
         */
        public synchronized void mark(int limit) {
        }

        public synchronized void reset() throws IOException {
            throw new IOException("reset not supported");
        }

        public boolean markSupported() {
            return false;
        }

        public int available() throws IOException {
            if (byteBuffer == null) {
                throw new IOException("available on a closed InputStream");
            } else {
                return byteBuffer.remaining();
            }
        }
    }

    public ClassInformationBundle(@Nonnull File file) throws IOException {
        Objects.requireNonNull(file);
        init(Files.readAllBytes(file.toPath()));
    }

    /**
     * Byte input needs no I/O, so any IOException from parsing, such as EOFException on truncated
     * data, is rethrown as IllegalStateException.
     */
    public ClassInformationBundle(@Nonnull byte[] bytes) {
        Objects.requireNonNull(bytes);
        try {
            init(bytes);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private void init(byte[] bytes) throws IOException {
        try (ByteArrayInputStream in = new ByteArrayInputStream(bytes);
             DataInputStream dataIn = new DataInputStream(in)) {
            // The first int of the format is read and discarded.
            dataIn.readInt();

            NameStorage nameStorage = new NameStorage();
            this.storage = nameStorage;
            // The name table must be consumed before the address table because the stream is read
            // sequentially.
            nameStorage.read(dataIn);

            //READ: всех классов
            int count = dataIn.readInt();
            // Each entry is a name id followed by its relative address; a repeated id keeps the
            // last address.
            this.clazzToAddr = new IntIntHashMap(count * 2);
            for (int i = 0; i < count; i++) {
                this.clazzToAddr.put(dataIn.readInt(), dataIn.readInt());
            }

            int length = dataIn.readInt();
            // ByteArrayInputStream.available gives the unread byte count, so subtracting it from
            // the array length gives the absolute offset after the length field; e.g. 5000 bytes
            // with 3800 unread gives 1200.
            int available = in.available();
            int offset = bytes.length - available;
            ByteBuffer byteBuffer = ByteBuffer.wrap(bytes);
            // Bundle wraps the whole array, so class addresses become absolute by adding initAddr.
            this.bundle = new Bundle(byteBuffer, nameStorage);
            this.bundle.owner = this;
            this.initAddr = offset;
            offset = offset + length;
            // Jumps over the class data region to the layer header, which starts length bytes
            // after initAddr.
            byteBuffer.position(offset);
            // Reading through this stream advances byteBuffer itself, so once the header has been
            // read the buffer sits at the first layer's data.
            try (ByteBufferInputStream inputStream = new ByteBufferInputStream(byteBuffer);
                 DataInputStream layerIn = new DataInputStream(inputStream);) {
                int layerCount = layerIn.readInt();
                // Each header entry is a feature class name followed by the byte size of that
                // layer's data.
                int[] positions = new int[layerCount];
                Class[] classes = new Class[layerCount];
                for (int i = 0; i < layerCount; i++) {
                    try {
                        classes[i] = ClassUtil.forName(layerIn.readUTF());
                        positions[i] = layerIn.readInt();
                    } catch (ClassNotFoundException classNotFoundException) {
                        // A layer that names a class this runtime cannot load aborts loading.
                        throw new IllegalStateException(classNotFoundException);
                    }
                }
                int remaining = inputStream.available();
                simpleFeatureLayerHashMap = new HashMap<>();
                int layerStart = bytes.length - remaining;
                // Layers lie back to back: the buffer is positioned at each start before the layer
                // is built, then the start advances by that layer's size; with the header ending
                // at 9000 and sizes 40 and 60, the layers start at 9000 and 9040.
                for (int i = 0; i < layerCount; i++) {
                    byteBuffer.position(layerStart);
                    layerStart += positions[i];
                    SimpleFeatureLayer<SimpleFeatures> layer = new SimpleFeatureLayer<SimpleFeatures>(classes[i], byteBuffer, initAddr);
                    layer.setNs(nameStorage);
                    // A feature class listed twice keeps only the later layer.
                    this.simpleFeatureLayerHashMap.put(classes[i], layer);
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    <T> T get(ClassDeclaration declaration, Class<T> clazz) {
        // Layers are keyed by the exact feature class, so a subclass or interface of it finds
        // nothing and null is returned.
        SimpleFeatureLayer<?> simpleFeatureLayer = this.simpleFeatureLayerHashMap.get(clazz);
        if (simpleFeatureLayer != null) {
            return clazz.cast(simpleFeatureLayer.get(declaration));
        }
        return null;
    }


    Collection<MethodDeclaration> findAllReturningInThisBundle(String className) {
        // The index holds every method of every class; a type with no returning methods gets an
        // empty list instead of null.
        if (cache == null) {
            cache = new ReturningCache(bundle);
            for (ClassDeclaration d : this) {
                for (MethodDeclaration methodDeclaration : d.getMethods()) {
                    cache.registerMethod(methodDeclaration);
                }
            }
        }
        List<MethodDeclaration> returning = cache.findReturning(className);
        if (returning == null) {
            return Collections.emptyList();
        }
        return returning;
    }

    /**
     * Linear scan with no caching, comparing each method's return type string to className
     * exactly.
     */
    Collection<MethodDeclaration> findAllReturningInThisBundleOld(String className) {
        ArrayList<MethodDeclaration> ms = new ArrayList<>();
        for (ClassDeclaration d : this) {
            for (MethodDeclaration methodDeclaration : d.getMethods()) {
                if (methodDeclaration.getType().equals(className)) {
                    ms.add(methodDeclaration);
                }
            }
        }
        return ms;
    }


    @Nonnull
    public Iterator<ClassDeclaration> iterator() {
        // Hands out classes in the hash map's internal, unsorted order; remove is not overridden,
        // so it throws UnsupportedOperationException.
        Iterator<IntIntCursor> iterator = clazzToAddr.iterator();
        return new Iterator<ClassDeclaration>() {
            @Override
            public boolean hasNext() {
                return iterator.hasNext();
            }

            @Override
            public ClassDeclaration next() {
                IntIntCursor next = iterator.next();
                return new ClassDeclaration(bundle, ClassInformationBundle.this.initAddr + next.value);
            }
        };
    }

}
