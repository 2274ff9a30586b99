/*
 * Uses reflection over a feature class's own non-static, non-transient fields to build one
 * accessor per field, then drives those accessors as a group. As a group they copy values from
 * another object, sum numeric fields of two instances, apply and undo a reversible transform on
 * int fields, and encode or decode instances in a compact byte form. writeObject appends the
 * fields in accessor-list order to a DataOutputStream, and readObject walks a ByteBuffer in that
 * same order; each accessor returns the bytes it consumed, so both sides must be built from the
 * same class. Strings and map keys are stored as int indexes into a NameStorage, so setNs must run
 * before any read or write that touches them. Nested maps and lists recurse into their own
 * Accessors instance.
 */
package com.huawei.code.complete.bundle;

import com.huawei.code.ast.usagedata.UsageDataService;
import com.huawei.code.complete.bundle.TypeUsageFeatures.ArgRecord;
import com.huawei.code.complete.bundle.TypeUsageFeatures.ArgumentsInfo;
import com.huawei.code.complete.bundle.TypeUsageFeatures.ChainInfos;
import com.huawei.code.complete.bundle.TypeUsageFeatures.ChainRecord;
import com.huawei.code.complete.bundle.TypeUsageFeatures.InstantiationInfo;
import com.huawei.code.complete.bundle.TypeUsageFeatures.MethodUsageMap;
import com.huawei.code.complete.bundle.TypeUsageFeatures.NewRecord;
import com.huawei.code.complete.features.MethodUsageFeatures;

import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;

public class Accessors<A extends SimpleFeatures> {

    /**
     * Shared empty array that IntArrayAccessor.read hands out for a zero-length array, so every
     * empty read returns this same instance.
     */
    private final static int[] NO_ARGS  = new int[0];
    /**
     * Public no-argument constructor of the feature class, looked up in initAccessors; a class
     * without one fails with IllegalStateException.
     */
    protected Constructor<A> clazzConstuctor;
    /**
     * One accessor per serialized field, in getDeclaredFields order; this order fixes the byte
     * layout that readObject and writeObject share.
     */
    protected List<Accessor> accessors;

    public Accessors(@Nonnull Class<A> clazz) {
        Objects.requireNonNull(clazz);
        initAccessors(clazz);
    }

    /**
     * Only fields declared on clazz itself are seen, not inherited ones. Each supported type maps
     * to one accessor class, and any other field type (for example a boxed Integer or a plain
     * List) throws IllegalStateException, so a field of a new type needs its own branch here.
     */
    private void initAccessors(Class<A> clazz) {
        try {
            clazzConstuctor = clazz.getConstructor();
            ArrayList<Accessor> accessors = new ArrayList<>();
            for (Field f : clazz.getDeclaredFields()) {
                // Static constants such as serialVersionUID and transient fields take no part in
                // copying, merging or encoding.
                if (Modifier.isStatic(f.getModifiers()) || Modifier.isTransient(f.getModifiers())) {
                    continue;
                }
                Class<?> type = f.getType();
                if (type == int.class) {
                    accessors.add(new IntAccessor(f));
                }
                else if (type == double.class) {
                    accessors.add(new DoubleAccessor(f));
                }
                else if (type == float.class) {
                    accessors.add(new FloatAccessor(f));
                }
                else if (type == int[].class) {
                    accessors.add(new IntArrayAccessor(f));
                }
                else if (type == MethodUsageMap.class) {
                    accessors.add(new MethodUsageMapAccessor(f));
                }
                else if (type == String.class) {
                    accessors.add(new StringAccessor(f));
                }
                else if (type == ArgumentsInfo.class) {
                    accessors.add(new ArgsInfoAccessor(f));
                }
                else if (type == InstantiationInfo.class) {
                    accessors.add(new NewInstantanceInfoAccessor(f));
                }
                else if (type == ChainInfos.class) {
                    accessors.add(new ChainInfoAccessor(f));
                }
                else {
                    throw new IllegalStateException();
                }
            }
            this.accessors = accessors;
        }
        catch (NoSuchMethodException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Fills simpleFeatures from obj field by field, matching by field name; fields that obj lacks
     * are left untouched.
     */
    void copy(Object obj, SimpleFeatures simpleFeatures) {
        accessors.forEach(a -> a.copy(obj, simpleFeatures));
    }

    void setNs(NameStorage ns) {
        for (Accessor a : accessors) {
            a.setNs(ns);
        }
    }

    /**
     * Only IntAccessor overrides updateUser, so only int fields change; every other accessor
     * inherits the empty default.
     */
    void updateUser(SimpleFeatures simpleFeatures) {
        for (Accessor a : accessors) {
            a.updateUser(simpleFeatures);
        }
    }

    /**
     * Undoes updateUser on every int field. Values that never went through updateUser give
     * unrelated numbers; for example 5 becomes (int) Math.sqrt(-15), and since that is NaN the
     * cast gives 0.
     */
    void shiftBack(SimpleFeatures simpleFeatures) {
        for (Accessor a : accessors) {
            a.shiftBackFromUser(simpleFeatures);
        }
    }

    /**
     * The merged value is stored into simpleFeatures: numeric fields become the sum of both
     * objects, and every other field keeps simpleFeatures' own value.
     */
    void merge(SimpleFeatures simpleFeatures, Object typeUsageFeatures) {
        for (Accessor a : accessors) {
            a.merge(simpleFeatures, typeUsageFeatures);
        }
    }

    /**
     * Base for per-field handlers; read must return the number of bytes it consumed so that
     * readObject can advance to the next field.
     */
    protected static abstract class Accessor {

        protected final Field    field;
        /**
         * Name table set through setNs; it stays null until then, so string-bearing accessors
         * throw NullPointerException if read or write runs first.
         */
        NameStorage ns;

        public Accessor(@Nonnull Field field) {
            Objects.requireNonNull(field);
            this.field = field;
        }
        abstract int read(ByteBuffer buffer, int address, Object value);

        abstract void write(Object value, DataOutputStream ds) throws IOException;

        /**
         * Looks up the same-named field on obj's class and assigns its value through this
         * accessor's own field, so the two field types must be compatible.
         */
        void copy(Object obj, SimpleFeatures simpleFeatures) {
            try {
                Field declaredField = obj.getClass().getDeclaredField(field.getName());
                enableAccessible(declaredField);
                field.set(simpleFeatures, declaredField.get(obj));
            }
            catch (NoSuchFieldException e) {
                // When obj's class declares no such field, getField also finds public fields
                // inherited from superclasses; if that lookup fails as well, the target field
                // keeps its value.
                try {
                    Field declaredField = obj.getClass().getField(field.getName());
                    enableAccessible(declaredField);
                    field.set(simpleFeatures, declaredField.get(obj));
                }
                catch (NoSuchFieldException e1) {
                }
                catch (IllegalAccessException illegalAccessException) {
                    // An access failure in this fallback is only reported, whereas the same
                    // failure on the declared-field lookup is rethrown.
                    UsageDataService.reportError(illegalAccessException);
                }
            }
            catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }

        void setNs(NameStorage ns) {
            this.ns = ns;
        }

        void updateUser(SimpleFeatures simpleFeatures) {
        }

        void shiftBackFromUser(SimpleFeatures simpleFeatures) {
        }

        /**
         * Reads the field from both objects (primitives arrive boxed), combines them with
         * mergeVal, and writes the result back into the first argument.
         */
        void merge(Object typeUsageFeatures,
                   Object usageFeatures) {
            Objects.requireNonNull(field);
            try {
                Object target = field.get(typeUsageFeatures);
                Object source = field.get(usageFeatures);
                field.set(typeUsageFeatures, mergeVal(target, source));
            }
            catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }

        /**
         * The default keeps the target value, so strings, arrays, maps and lists are not combined.
         */
        protected Object mergeVal(Object target, Object source) {
            return target;
        }

        /**
         * copy reads fields of an arbitrary class, so the source field is made accessible first;
         * this lets non-public fields be read.
         */
        private void enableAccessible(Field field) {
            AccessController.doPrivileged((PrivilegedAction<Object>) () -> {
                field.setAccessible(true);
                return null;
            });
        }

    }

    protected int writeObject(A obj, DataOutputStream ds) throws IOException {
        // Byte offset at which this object starts in the stream, taken before any field is written
        // and returned as the object's position.
        int newPos = ds.size();
        for (Accessor a : accessors) {
            a.write(obj, ds);
        }
        return newPos;
    }

    protected static class IntAccessor extends Accessor {
        public IntAccessor(@Nonnull Field field) {
            super(field);
        }

        /**
         * Replaces v with v*v + 20; for example 3 becomes 9 + 10 + 10 = 29, and shiftBackFromUser
         * turns 29 back into 3.
         */
        void updateUser(SimpleFeatures simpleFeatures) {
            Objects.requireNonNull(field);
            try {
                int current = field.getInt(simpleFeatures);
                current = current * current + 10;
                current += 10;
                field.setInt(simpleFeatures, current);
            }
            catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        void shiftBackFromUser(SimpleFeatures simpleFeatures) {
            Objects.requireNonNull(field);
            try {
                int current = field.getInt(simpleFeatures);
                // Subtracting 20 removes both +10 steps before the truncating square root, so 29
                // gives sqrt(9) = 3.
                field.setInt(simpleFeatures, (int) Math.sqrt(current - 20));
            }
            catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        protected Object mergeVal(Object target, Object source) {
            // Field values arrive as boxed Integer, and the sum is unboxed again by Field.set; for
            // example 3 and 4 merge to 7.
            return ((Number) target).intValue() + ((Number) source).intValue();
        }

        @Override
        int read(ByteBuffer buffer, int address, Object value) {
            try {
                // The first byte decides the form. A non-negative byte is the value itself and
                // consumes 1 byte; a negative marker means the next 4 bytes hold the int, for 5
                // bytes in all.
                int vl = buffer.get(address);
                if (vl >= 0) {
                    field.setInt(value, vl);
                    return 1;
                }
                else {
                    field.setInt(value, buffer.getInt(address + 1));
                    return 5;
                }
            }
            catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        void write(Object value, DataOutputStream ds) throws IOException {
            try {
                int current = field.getInt(value);
                //小于127记录为单字节, 否则写入-1 字节标记后续4个字节
                if (current >= 0 && current < Byte.MAX_VALUE) {
                    // The bound is strict, so only 0 to 126 take one byte; 127 and every negative
                    // value use the 5-byte form. For example 5 takes one byte, and 200 takes five.
                    ds.writeByte(current);
                }
                else {
                    ds.writeByte(-1);
                    ds.writeInt(current);
                }
            }
            catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }

    }

    protected static class DoubleAccessor extends Accessor {
        public DoubleAccessor(@Nonnull Field field) {
            super(field);
        }

        @Override
        int read(ByteBuffer buffer, int address, Object value) {
            try {
                // Doubles are always stored as the full 8 bytes, with no compact form.
                field.setDouble(value, buffer.getDouble(address));
                return 8;
            }
            catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        void write(Object value, DataOutputStream ds) throws IOException {
            try {
                double current = field.getDouble(value);
                ds.writeDouble(current);
            }
            catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        protected Object mergeVal(Object target, Object source) {
            return ((Number) target).doubleValue() + ((Number) source).doubleValue();
        }
    }

    protected static class FloatAccessor extends Accessor {
        public FloatAccessor(@Nonnull Field field) {
            super(field);
        }

        @Override
        int read(ByteBuffer buffer, int address, Object value) {
            try {
                // Fixed 4-byte float, matching writeFloat.
                field.setFloat(value, buffer.getFloat(address));
                return 4;
            }
            catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        void write(Object value, DataOutputStream ds) throws IOException {
            try {
                float current = field.getFloat(value);
                ds.writeFloat(current);
            }
            catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        protected Object mergeVal(Object target, Object source) {
            return ((Number) target).floatValue() + ((Number) source).floatValue();
        }
    }


    protected static class IntArrayAccessor extends Accessor {
        public IntArrayAccessor(@Nonnull Field field) {
            super(field);
        }

        @Override
        int read(ByteBuffer buffer, int address, Object value) {
            try {
                // Leading byte: a non-negative value is the array length, followed by that many
                // 4-byte ints; -100 means five zeros; any other negative value -1-i means a
                // five-slot array whose only non-zero slot i holds the following short.
                byte count = buffer.get(address);
                int[] result=NO_ARGS;
                if (count < 0) {
                    // write emits -100 both for a null field and for five zeros, so a null array
                    // reads back as an int[5] of zeros.
                    if (count == -100) {
                        result = new int[5];
                        field.set(value, result);
                        return 1;
                    }
                    // Recovers the slot index; for example marker -3 gives -1 - (-3) = 2. The
                    // short is stored in that slot, and the marker plus the short consume 3 bytes.
                    int num = -1 - count;
                    result = new int[5];
                    result[num] = buffer.getShort(address + 1);
                    field.set(value, result);
                    return 3;
                }
                // Length 0 keeps the shared NO_ARGS array instead of allocating a new one.
                if(count!=0){
                    result = new int[count];
                }
                address++;
                for (int i = 0; i < count; i++) {
                    result[i] = buffer.getInt(address);
                    address += 4;
                }
                field.set(value, result);
                // One length byte plus four bytes per element; for example a 3-element array
                // consumes 1 + 12 = 13 bytes.
                return 1 + count * 4;
            }
            catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        void write(Object value, DataOutputStream ds) throws IOException {
            try {
                int[] values = (int[]) field.get(value);
                int notZero = 0;
                int max = 0;
                int num = 0;
                if (values == null) {
                    ds.writeByte(-100);
                    return;
                }
                // Any non-zero entry counts, and num ends at the last non-zero
                // index.
                for (int i = 0; i < values.length; i++) {
                    if (values[i] != 0) {
                        notZero++;
                        num = i;
                    }
                    // max starts at 0, so it ends at the largest value, or at 0 if no value is
                    // larger.
                    max = Math.max(values[i], max);
                }
                if (notZero == 0 && values.length==5) {
                    //five zeros: marker byte only
                    ds.writeByte(-100);
                    return;
                }
                // With exactly one non-zero entry, max equals that entry, so the short holds
                // values[num]. For example {0,0,7,0,0} is written as marker -3 followed by short
                // 7, while a single negative entry, or one of 32767 or more, falls through to the
                // full form.
                if (notZero == 1 && values.length==5 && values[num] > 0 && max < Short.MAX_VALUE) {
                    //single non-zero entry: index in the marker byte, value as short
                    ds.writeByte(-1 - num);
                    ds.writeShort(max);
                    return;
                }
                // The length byte must stay non-negative to remain distinct from the negative
                // markers, so arrays longer than 127 throw.
                if (values.length > Byte.MAX_VALUE) {
                    throw new IllegalStateException();
                }
                ds.writeByte(values.length);
                for (int v : values) {
                    ds.writeInt(v);
                }
            }
            catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }

    }

    /**
     * Decodes the fields in list order starting at addr and returns the address just past the
     * object; nested accessors continue reading from that address.
     */
    int readObject(Object value, ByteBuffer buffer, int addr) {
        for (Accessor a : accessors) {
            addr += a.read(buffer, addr, value);
        }
        return addr;
    }

    protected static class MethodUsageMapAccessor extends Accessor {
        /**
         * Each MethodUsageFeatures value is encoded with its own Accessors built from that class.
         */
        private final Accessors<MethodUsageFeatures> accessors = new Accessors<>(MethodUsageFeatures.class);

        public MethodUsageMapAccessor(@Nonnull Field field) {
            super(field);
        }

        /**
         * The name table is also passed to the nested accessors, because both the map keys and the
         * nested fields are resolved through them.
         */
        void setNs(NameStorage ns) {
            accessors.setNs(ns);
            super.setNs(ns);
        }

        @Override
        int read(ByteBuffer buffer, int address, Object value) {
            try {
                // Layout: an int entry count, then for each entry the key's int index in the name
                // table followed by the encoded value. The return value is the total bytes
                // consumed from address.
                int count = buffer.getInt(address);
                int oAddr = address;
                MethodUsageMap ms = new MethodUsageMap();
                address += 4;
                for (int i = 0; i < count; i++) {
                    String key = ns.get(buffer.getInt(address));
                    address += 4;
                    MethodUsageFeatures fs = new MethodUsageFeatures();
                    address = accessors.readObject(fs, buffer, address);
                    ms.put(key, fs);
                }
                field.set(value, ms);
                return address - oAddr;
            }
            catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        void write(Object value, DataOutputStream ds) throws IOException {
            try {
                MethodUsageMap map = (MethodUsageMap) field.get(value);
                // The map must be non-null here. Entries are written in the map's iteration order
                // and rebuilt with put on read.
                ds.writeInt(map.size());
                for (Map.Entry<String, MethodUsageFeatures> entry : map.entrySet()) {
                    ds.writeInt(ns.get(entry.getKey()));
                    accessors.writeObject(entry.getValue(), ds);
                }
            }
            catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }

    }

    /**
     * Generic handler for list-typed fields. The list and item types are created through their
     * public no-argument constructors, and each item is encoded with an Accessors built for the
     * item class.
     */
    protected static class ListAccessor<A extends SimpleFeatures> extends Accessor {
        private final Accessors<A> accessors;
        private final Constructor<? extends List<A>> listCs;
        private final Constructor<A> itemCs;

        public ListAccessor(@Nonnull Field field, @Nonnull Class<A> ac,
                            @Nonnull Class<? extends List<A>> ls) {
            super(field);
            Objects.requireNonNull(ac);
            Objects.requireNonNull(ls);
            accessors = new Accessors<>(ac);
            try {
                listCs = ls.getConstructor();
                itemCs = ac.getConstructor();
            }
            catch (NoSuchMethodException e) {
                // A missing no-argument constructor on either class surfaces here, while the
                // enclosing Accessors is being built.
                throw new IllegalStateException();
            }
        }

        List<A> newList() {
            try {
                return listCs.newInstance();
            }
            catch (InstantiationException | IllegalAccessException | InvocationTargetException e) {
                throw new IllegalStateException(e);
            }
        }

        A newItem() {
            try {
                return itemCs.newInstance();
            }
            catch (InstantiationException | IllegalAccessException | InvocationTargetException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        int read(ByteBuffer buffer, int address, Object value) {
            try {
                // Same count-prefixed layout as write: a 4-byte item count, then each item's
                // fields back to back; the return value is the bytes consumed.
                int count = buffer.getInt(address);
                List<A> ms = newList();
                int oAddr = address;
                address += 4;
                for (int i = 0; i < count; i++) {
                    A fs = newItem();
                    address = accessors.readObject(fs, buffer, address);
                    ms.add(fs);
                }
                field.set(value, ms);
                return address - oAddr;
            }
            catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        void write(Object value, DataOutputStream ds) throws IOException {
            try {
                // The field must hold a non-null list; its size is written as a full 4-byte int.
                List<A> list = (List<A>) field.get(value);
                ds.writeInt(list.size());
                for (A s : list) {
                    accessors.writeObject(s, ds);
                }
            }
            catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        void setNs(NameStorage ns) {
            super.setNs(ns);
            accessors.setNs(ns);
        }

    }

    /**
     * Binds the list handler to ArgumentsInfo with ArgRecord items; the next two subclasses do the
     * same for InstantiationInfo and ChainInfos.
     */
    protected static class ArgsInfoAccessor extends ListAccessor<ArgRecord> {

        public ArgsInfoAccessor(@Nonnull Field field) {
            super(field, ArgRecord.class, ArgumentsInfo.class);
        }

    }

    protected static class NewInstantanceInfoAccessor extends ListAccessor<NewRecord> {

        public NewInstantanceInfoAccessor(@Nonnull Field field) {
            super(field, NewRecord.class, InstantiationInfo.class);
        }

    }
    protected static class ChainInfoAccessor extends ListAccessor<ChainRecord> {

        public ChainInfoAccessor(@Nonnull Field field) {
            super(field,ChainRecord.class,ChainInfos.class);
        }

    }

    protected static class StringAccessor extends Accessor {

        public StringAccessor(@Nonnull Field field) {
            super(field);
        }

        @Override
        int read(ByteBuffer buffer, int address, Object value) {
            try {
                // A string is stored as its 4-byte index in the name table, so decoding needs a
                // NameStorage that maps indexes the same way it did during encoding.
                int index = buffer.getInt(address);
                field.set(value, ns.get(index));
                return 4;
            }
            catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        void write(Object value, DataOutputStream ds) throws IOException {
            try {
                String str = (String) field.get(value);
                ds.writeInt(ns.get(str));
            }
            catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }

    }

}
