/*
 * Encodes class metadata read through ClassWrapper into one binary bundle. processClass writes a
 * class as a record of NameStorage ids. It appends the record to store and records its offset in
 * addresses. It also passes the decoded ClassDeclaration to each meta layer under that offset and
 * collects generics and parameter-name side data. toByteArray lays out the name table, address
 * table, class store and layers, moving parameter-name keys to absolute offsets. All names share
 * one ns that is written only in toByteArray, so classes must be processed before it.
 */
package com.huawei.code.complete.bundle;

import com.carrotsearch.hppc.IntArrayList;
import com.carrotsearch.hppc.IntObjectHashMap;
import com.huawei.code.ast.usagedata.UsageDataService;
import com.huawei.code.complete.context.TemplateArgs;
import com.huawei.code.complete.local.LocalMethodWrapper;
import com.huawei.code.complete.local.LocalWrapper;
import com.huawei.code.complete.util.ClassUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.ArrayUtils;

public class ReflectionBuilder {
    protected NameStorage ns = new NameStorage();
    /**
     * Concatenated class records; each record's offset is the store size just before it was
     * appended.
     */
    protected ByteArrayOutputStream store = new ByteArrayOutputStream();
    /**
     * A LinkedHashMap keeps the address table in processing order. Processing the same class name
     * again replaces its offset, while the earlier record stays in store.
     */
    protected Map<String, Integer> addresses = new LinkedHashMap<>();

    protected Map<SimpleFeatureLayer<SimpleFeatures>, IMetaPreparationFunc> metas = new HashMap<>();

    @SuppressWarnings("unchecked")
    public void addMetaLayer(@Nonnull Class<? extends SimpleFeatures> l, @Nullable IMetaPreparationFunc function) {
        Objects.requireNonNull(l);
        metas.put(new SimpleFeatureLayer<>((Class<SimpleFeatures>) l), function);
    }

    public static class MethodGenerics {
        public final String methodName;
        /**
         * -1 means the method has no return type bound, matching the check in
         * addGenericsAndParameterNamesInfo.
         */
        public int genericRType = -1;
        public final TemplateArgs genericReturn;
        public final TemplateArgs[] genericParams;

        public MethodGenerics(@Nullable String methodName, @Nullable TemplateArgs genericReturn, @Nullable TemplateArgs[] genericParams) {
            this.methodName = methodName;
            this.genericReturn = genericReturn;
            // A null parameter array becomes an empty one, and a non-null one is copied so later
            // changes to the caller's array don't leak in.
            TemplateArgs[] srcGenericParams = Optional.ofNullable(genericParams).orElseGet(() -> new TemplateArgs[0]);
            this.genericParams = Arrays.copyOf(srcGenericParams, srcGenericParams.length);
        }

    }

    public static class GenericsInfoStore {
        public List<MethodGenerics> args = new ArrayList<>();

    }

    /**
     * Keyed by class name; each list holds, in record order, only the methods that carried generic
     * information.
     */
    protected Map<String, GenericsInfoStore> genericsStore = new HashMap<>();
    /**
     * Keyed by class record offset, which is store-relative until toByteArray shifts it. Each
     * value is a flat run of [method index, name count, name ids...] per method.
     */
    protected IntObjectHashMap<IntArrayList> parameterNames = new IntObjectHashMap<>();

    /**
     * Returns the live map, so callers see and can alter the builder's state.
     */
    public Map<String, GenericsInfoStore> generics() {
        return genericsStore;
    }

    public IntObjectHashMap<IntArrayList> parametersMap() {
        return parameterNames;
    }

    /**
     * Record layout: class id, superclass id, flag byte, byte interface count and ids, short field
     * count with (name id, type id, modifier byte) per field. Then a short method count, with
     * constructors before declared methods. Each is a name id ("<init>" for constructors), a
     * return type id (the class itself for constructors) and writeDetails output.
     */
    public ClassDeclaration processClass(@Nonnull ClassWrapper c) throws IOException {
        Objects.requireNonNull(c);
        final ClassWrapper.FieldWrapper[] declaredFields = c.getDeclaredFields();
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final DataOutputStream ds = new DataOutputStream(out);
        ds.writeInt(ns.get(c.getName()));
        ClassWrapper[] interfaces = c.getInterfaces();
        ClassWrapper superClass = c.getSuperclass();
        if (superClass == null) {
            // Class.getSuperclass yields null for interfaces, primitives and Object, so the
            // superclass slot always holds a name id.
            superClass = ClassWrapper.forClass(Object.class);
        }
        ds.writeInt(ns.get(superClass.getName()));

        byte cmodifiers = getClassModifiers(c);
        ds.writeByte(cmodifiers);
        ds.writeByte(interfaces.length);
        for (ClassWrapper i : interfaces) {
            ds.writeInt(ns.get(i.getName()));
        }

        ds.writeShort(declaredFields.length);
        for (ClassWrapper.FieldWrapper f : declaredFields) {
            int modifiers = f.getModifiers();
            ds.writeInt(ns.get(f.getName()));
            ds.writeInt(ns.get(f.getType().getName()));
            ds.writeByte(MemberDeclaration.encodeModifiers(modifiers));
        }
        ClassWrapper.MethodWrapper[] declaredMethods = c.getDeclaredMethods();
        final ClassWrapper.MethodWrapper[] constructors = c.getConstructors();
        ds.writeShort(declaredMethods.length + constructors.length);
        // Counts constructors, then methods, in the same order as the record, so parameter-name
        // runs can refer to a method by position.
        int mnum = 0;
        // Read before this record is appended, so it is the offset the record will occupy in
        // store.
        final int currentPosition = this.store.size();
        for (ClassWrapper.MethodWrapper m : constructors) {
            int modifiers = m.getModifiers();
            ds.writeInt(ns.get("<init>"));
            ds.writeInt(ns.get((c.getName())));
            writeDetails(ds, modifiers, m.getParameterTypes(), m.getExceptionTypes());
            addGenericsAndParameterNamesInfo(c, mnum, m, currentPosition);
            mnum++;
        }
        for (ClassWrapper.MethodWrapper m : declaredMethods) {
            int modifiers = m.getModifiers();
            modifiers = updateMethod(modifiers);
            ds.writeInt(ns.get(m.getName()));
            ds.writeInt(ns.get(m.getReturnType().getName()));
            writeDetails(ds, modifiers, m.getParameterTypes(), m.getExceptionTypes());

            addGenericsAndParameterNamesInfo(c, mnum, m, currentPosition);
            mnum++;
        }
        ds.flush();
        ds.close();
        byte[] bytes = out.toByteArray();
        // The declaration reads only this record at address 0, through a Bundle that shares ns, so
        // layers can inspect the class before its bytes join store.
        ClassDeclaration classDeclaration = new ClassDeclaration(new Bundle(ByteBuffer.wrap(bytes), ns), 0);
        metas.forEach((key, value) -> {
            SimpleFeatures prepared = (SimpleFeatures) value.prepare(c, classDeclaration);
            // Layer data is keyed by the record's store offset, the same value stored in
            // addresses.
            key.add(currentPosition, prepared);
        });
        addresses.put(c.getName(), currentPosition);
        this.store.write(bytes);
        return classDeclaration;
    }

    /**
     * A generics entry is added only when the method has return template arguments, non-empty
     * parameter template arguments, or a return bound other than -1. Parameter names are kept only
     * for LocalMethodWrapper and only if some name is not a placeholder. For example, names [arg0,
     * count] add [mnum, 2, id(arg0), id(count)], while [arg0, arg1] add nothing.
     */
    private void addGenericsAndParameterNamesInfo(ClassWrapper c, int mnum, ClassWrapper.MethodWrapper m, int currentPosition) {
        TemplateArgs returnTemplateArguments = m.getReturnTemplateArguments();
        TemplateArgs[] parameterTemplateArguments = m.getParameterTemplateArguments();
        int returnTypeBound = m.getReturnTypeBound();
        if (returnTemplateArguments != null || ArrayUtils.isNotEmpty(parameterTemplateArguments) || returnTypeBound != -1) {
            String qualifiedName = c.getName();
            String methodName = m.getName();
            GenericsInfoStore templateArgs = genericsStore.get(qualifiedName);
            if (templateArgs == null) {
                templateArgs = new GenericsInfoStore();
                genericsStore.put(qualifiedName, templateArgs);
            }
            MethodGenerics methodGenerics = new MethodGenerics(methodName, returnTemplateArguments, parameterTemplateArguments);
            methodGenerics.genericRType = returnTypeBound;
            templateArgs.args.add(methodGenerics);
        }
        if (!(m instanceof LocalMethodWrapper)) {
            return;
        }
        LocalMethodWrapper methodWrapper = (LocalMethodWrapper) m;
        String[] parameterNames = methodWrapper.getParameterNames();
        boolean hasNormalName = false;
        for (String candidate : parameterNames) {
            if (!BORING_NAMES.contains(candidate)) {
                hasNormalName = true;
                break;
            }
        }
        if (hasNormalName) {
            IntArrayList intCursors = this.parameterNames.get(currentPosition);
            if (intCursors == null) {
                intCursors = new IntArrayList();
                this.parameterNames.put(currentPosition, intCursors);
            }
            intCursors.add(mnum);
            intCursors.add(parameterNames.length);
            for (String parameterName : parameterNames) {
                intCursors.add(ns.get(parameterName));
            }
        }
    }

    /**
     * Placeholder parameter names arg0 through arg99, treated as carrying no information.
     */
    private static final Set<String> BORING_NAMES = new HashSet<>();

    static {
        for (int i = 0; i < 100; i++) {
            BORING_NAMES.add("arg" + i);
        }
    }

    /**
     * Identity here; subclasses can override it to alter method modifiers before they are encoded.
     */
    protected int updateMethod(int modifiers) {
        return modifiers;
    }

    /**
     * Builds the one-byte class flag set by OR-ing bits. IS_USER is set only for LocalWrapper
     * classes, and IS_LIB only when such a class is also third-party.
     */
    protected static byte getClassModifiers(ClassWrapper c) {
        byte cmodifiers = 0;
        if (c.isInterface()) {
            cmodifiers |= ClassDeclaration.IS_INTERFACE;
        }
        if (c instanceof LocalWrapper) {
            cmodifiers |= ClassDeclaration.IS_USER;
            if (c.isThirdParty()) {
                cmodifiers |= ClassDeclaration.IS_LIB;
            }
        }
        if (!c.isPublic()) {
            cmodifiers |= 2;
            cmodifiers |= 8;
        }
        if (c.hasGenerics()) {
            cmodifiers |= ClassDeclaration.HAS_GENERICS;
        }
        if (Modifier.isAbstract(c.getModifiers())) {
            cmodifiers |= ClassDeclaration.IS_ABSTRACT;
        }
        if (c.isEnum()) {
            cmodifiers |= ClassDeclaration.IS_ENUM;
        }
        if (c.isAnnotation()) {
            cmodifiers |= ClassDeclaration.IS_ANNOTATION;
        }
        return cmodifiers;
    }

    /**
     * Writes the modifier byte, then a byte count and ids for parameters, then the same for
     * exceptions. A list of more than 120 parameters becomes the single placeholder type
     * "to.lot.parameters", so 130 parameters are written as count 1. More than 120 exceptions are
     * dropped, giving count 0. This keeps each count small enough for one byte.
     */
    private void writeDetails(DataOutputStream ds, int modifiers, ClassWrapper[] paramTypes, ClassWrapper[] exceptions) throws IOException {
        ds.writeByte(MemberDeclaration.encodeModifiers(modifiers));
        ClassWrapper[] parameterTypes = paramTypes;
        if (parameterTypes.length > 120) {
            parameterTypes = new ClassWrapper[1];
            parameterTypes[0] = new UnknownClassWrapper("to.lot.parameters");
        }
        if (exceptions.length > 120) {
            exceptions = new ClassWrapper[0];
        }
        ds.writeByte(parameterTypes.length);
        for (ClassWrapper p : parameterTypes) {
            ds.writeInt(ns.get(p.getName()));
        }
        ClassWrapper[] exceptionTypes = exceptions;
        ds.writeByte(exceptionTypes.length);
        for (ClassWrapper p : exceptionTypes) {
            ds.writeInt(ns.get(p.getName()));
        }
    }

    public void write(@Nonnull File file) {
        Objects.requireNonNull(file);
        try {
            byte[] data = toByteArray();
            Files.write(file.toPath(), data);
        } catch (IOException e) {
            // A failed write is reported and swallowed, so callers get no exception and no signal.
            UsageDataService.reportError(e);
        }
    }

    /**
     * Output layout: int length and ns bytes, int address count with (name id, offset) pairs, int
     * length and store bytes. Then int layer count, a UTF type name and int length per layer, then
     * the layer bytes. Layers are serialized before the name table is written. Class names were
     * interned during processClass, so the address loop adds no new ids after the table is
     * written.
     */
    public byte[] toByteArray() {
        try {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final DataOutputStream ds = new DataOutputStream(out);
            ArrayList<byte[]> ls = new ArrayList<>();
            for (SimpleFeatureLayer<SimpleFeatures> l : this.metas.keySet()) {
                l.setNs(this.ns);
                byte[] layerBytes = l.toByteArray();
                ls.add(layerBytes);
            }
            byte[] bytes = ns.toByteArray();
            ds.writeInt(bytes.length);
            ds.write(bytes);
            ds.writeInt(addresses.size());
            for (Map.Entry<String, Integer> entry : addresses.entrySet()) {
                ds.writeInt(ns.get(entry.getKey()));
                ds.writeInt(entry.getValue());
            }
            byte[] b = this.store.toByteArray();
            ds.writeInt(b.length);
            // Bytes written so far equal the absolute offset where store begins. With a 500-byte
            // header, a record at store offset 40 is keyed 540.
            int size = ds.size();
            // class addresses become absolute offsets in the output
            shiftParameterNames(size);
            ds.write(b);
            ds.writeInt(this.metas.keySet().size());
            int i = 0;
            // The key set is iterated again with no change in between, so the order matches ls and
            // each length pairs with its bytes.
            for (SimpleFeatureLayer<SimpleFeatures> l : this.metas.keySet()) {
                ds.writeUTF(l.type.getName());
                ds.writeInt(ls.get(i++).length);
            }
            for (byte[] ba : ls) {
                ds.write(ba);
            }
            ds.close();
            return out.toByteArray();
        } catch (IOException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /**
     * Every key moves up by shiftAmount. The lists themselves are reused, not copied.
     */
    private void shiftParameterNames(int shiftAmount) {
        final IntObjectHashMap<IntArrayList> newMap = new IntObjectHashMap<>((int) (this.parameterNames.size() * 1.5));
        for (int i : this.parameterNames.keys().toArray()) {
            newMap.put(i + shiftAmount, this.parameterNames.get(i));
        }
        this.parameterNames = newMap;
    }

    /**
     * A class that cannot be found or fails to initialize gives false quietly; any other failure
     * is reported and also gives false.
     */
    public boolean process(@Nullable String name) {
        try {
            processClass(ClassWrapper.forClass(ClassUtil.forName(name)));
            return true;
        } catch (ClassNotFoundException | ExceptionInInitializerError e) {
            return false;
        } catch (Throwable e) {
            UsageDataService.reportError(e);
            return false;
        }
    }

}
