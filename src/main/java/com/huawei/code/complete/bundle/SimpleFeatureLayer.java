/*
 * Keeps feature objects of one type by integer address and packs them into bytes: a header of
 * address and position pairs, then the bodies. The buffer-backed constructor reads that header
 * into map. get decodes a body the first time it is asked for, using the inherited accessors, and
 * then keeps the object in cache. add fills only cache, and toByteArray rebuilds map from cache,
 * so get finds an added object only once its address is in map.
 */
package com.huawei.code.complete.bundle;

import com.carrotsearch.hppc.IntIntHashMap;
import com.huawei.code.types.LimitedLinkedHashMap;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * Provide simple Key&Value ('scheme'-less) object space with using 'dense' serialization form(without any padding)
 *
 * @param <T> base class of value objects
 * @see SimpleFeatures
 */
public class SimpleFeatureLayer<T extends SimpleFeatures> extends Accessors<T> {
    public Class<T> type;
    /**
     * Address to body position. After the buffer-backed constructor these positions are absolute
     * offsets in buffer.
     */
    protected IntIntHashMap map = new IntIntHashMap();
    protected ByteBuffer buffer;
    private final Map<Integer, T> cache;
    private static final int CACHE_SIZE = 1000;

    public SimpleFeatureLayer(@Nonnull Class<T> clazz) {
        super(Objects.requireNonNull(clazz));
        cache = new LinkedHashMap<>();
        this.type = clazz;
    }

    protected SimpleFeatureLayer(Class<T> clazz, ByteBuffer buffer, int initOffset) {
        super(clazz);

        int offset = buffer.position();
        this.buffer = buffer;
        this.type = clazz;
        cache = new LimitedLinkedHashMap<>(4, 0.75f, true, CACHE_SIZE);

        int count = buffer.getInt();
        // Header length in bytes is the 4-byte count plus 8 bytes per key/value pair, so a count
        // of 3 gives 28.
        int size = count * 8 + 4;

        for (int i = 0; i < count; i++) {
            // Stored positions count from the first body, so adding size and the starting position
            // makes them absolute. With the header at 100 and a count of 2, a stored 0 becomes
            // 120.
            map.put(buffer.getInt() + initOffset, buffer.getInt() + size + offset);
        }
    }

    void add(BundleMember member, T value) {
        cache.put(member.address, value);
    }

    void add(int addr, T value) {
        cache.put(addr, value);
    }

    private void writeHeader(DataOutputStream header) throws IOException {
        header.writeInt(map.size());
        map.iterator().forEachRemaining(
                v -> {
                    try {
                        header.writeInt(v.key);
                        header.writeInt(v.value);
                    } catch (IOException e) {
                        // The lambda may not throw the checked IOException, so it is rethrown
                        // unchecked.
                        throw new IllegalStateException(e);
                    }
                }
        );
    }

    /**
     * Bodies are written to a side buffer first, so every entry's position is known before the
     * header is written. The header must come before the bodies. map is rebuilt from cache alone.
     */
    private void write(DataOutputStream ds) throws IOException {
        ByteArrayOutputStream bs = new ByteArrayOutputStream();
        DataOutputStream bodyOut = new DataOutputStream(bs);

        map.clear();

        for (Map.Entry<Integer, T> entry : cache.entrySet()) {
            map.put(entry.getKey(), writeObject(entry.getValue(), bodyOut));
        }

        bodyOut.close();
        byte[] bytes = bs.toByteArray();

        writeHeader(ds);
        ds.write(bytes);
    }

    public byte[] toByteArray() {
        try {
            try (ByteArrayOutputStream bs = new ByteArrayOutputStream();
                 DataOutputStream out = new DataOutputStream(bs)) {
                write(out);
                return bs.toByteArray();
            }
        } catch (IOException e) {
            throw new IllegalStateException();
        }
    }

    T get(BundleMember member) {
        // An address missing from map yields null even when add has put it in cache.
        if (map.containsKey(member.address)) {
            if (cache.get(member.address) != null) {
                return cache.get(member.address);
            } else {
                // Decoding starts at the recorded position. Each accessor reads one part of the
                // body and returns how many bytes it used, which moves addr on to the next part.
                int addr = map.get(member.address);

                try {
                    T value = clazzConstuctor.newInstance();
                    for (Accessor accessor : accessors) {
                        addr += accessor.read(buffer, addr, value);
                    }
                    cache.put(member.address, value);
                    return value;
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        } else {
            return null;
        }
    }
}
