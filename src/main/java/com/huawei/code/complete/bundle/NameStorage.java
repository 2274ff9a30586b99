/*
 * Interns strings as 1-based integer ids, with id 0 standing for null, and serializes them as an
 * int count followed by one writeUTF string per entry. get(String) returns an existing id or
 * appends the string, and get(int) maps an id back to its string. The reverse map str2Id is built
 * from values on the first string lookup, so a storage loaded by read or the byte[] constructor
 * gets its map only when first queried. Lookup keys and written strings are cut to MAX_LEN
 * characters.
 */
package com.huawei.code.complete.bundle;

import com.carrotsearch.hppc.ObjectIntHashMap;
import com.huawei.code.complete.util.BoundUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class NameStorage extends StringStore {
    /**
     * Position i holds the string whose id is i + 1.
     */
    protected List<String> values = new ArrayList<>();
    /**
     * Null until the first getIdFromString call, which fills it from values in list order.
     */
    private ObjectIntHashMap<String> str2Id;
    /**
     * At up to three bytes per char, 1000 chars encode to at most 3000 bytes, well within
     * writeUTF's 65535-byte limit.
     */
    private final static int MAX_LEN = 1000;

    public NameStorage() {
    }

    @Override
    public String get(int id) {
        BoundUtil.checkIndex(id);
        if (id == 0) {
            return null;
        }
        if (id - 1 >= values.size()) {
            throw new IllegalStateException();
        }
        return values.get(id - 1);
    }

    /**
     * The key is truncated first so it matches the truncated keys that get(String) stores. Ids are
     * numbered from 1 in list order, and 0 means absent.
     */
    private int getIdFromString(String key) {
        if (key.length() > MAX_LEN) {
            key = key.substring(0, MAX_LEN);
        }
        if (str2Id == null) {
            str2Id = new ObjectIntHashMap<>();
            int num = 1;
            List<String> copy = new ArrayList<>(values);

            for (String current : copy) {
                str2Id.put(current, num);
                num++;
            }
        }
        if (str2Id.containsKey(key)) {
            return str2Id.get(key);
        }
        return 0;
    }

    /**
     * The new id is size + 1, so with two strings stored the next one gets 3. Only the map key is
     * truncated: values keeps the full string, so get(int) returns it untruncated while write
     * emits the cut form.
     */
    public final int get(@Nonnull String value) {
        Objects.requireNonNull(value);
        int id = getIdFromString(value);
        if (id != 0) {
            return id;
        }
        int code = values.size() + 1;
        str2Id.put(value.length() > MAX_LEN ? value.substring(0, MAX_LEN) : value, code);
        values.add(value);
        return code;
    }

    public void write(@Nonnull DataOutputStream ds) throws IOException {
        Objects.requireNonNull(ds);
        ds.writeInt(values.size());
        for (String s : values) {
            if (s.length() > MAX_LEN) {
                s = s.substring(0, MAX_LEN);
            }
            ds.writeUTF(s);
        }
    }

    public NameStorage(@Nonnull byte[] bytes) {
        Objects.requireNonNull(bytes);
        try {
            // read replaces values with the decoded list. An IOException from malformed bytes is
            // rethrown unchecked.
            read(new DataInputStream(new ByteArrayInputStream(bytes)));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public void read(@Nonnull DataInputStream ds) throws IOException {
        Objects.requireNonNull(ds);
        int sz = ds.readInt();
        values = new ArrayList<>(sz);
        for (int i = 0; i < sz; i++) {
            values.add(ds.readUTF());
        }
    }

    public byte[] toByteArray() {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            write(dataOutputStream);
            // Closing flushes the DataOutputStream before its buffer is read.
            dataOutputStream.close();
            return byteArrayOutputStream.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException();
        }
    }

    @Override
    public int hashCode() {
        return values != null ? values.hashCode() : 0;
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        NameStorage that = (NameStorage) o;

        return Objects.equals(values, that.values);
    }
}
