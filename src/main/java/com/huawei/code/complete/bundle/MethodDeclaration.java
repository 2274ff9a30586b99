/*
 * Describes one method record in a bundle's pool. After the common member header it reads a
 * parameter count, the parameter type references, a throws count and the thrown type references,
 * and builds several printable signatures from them. Generic types are resolved through the
 * declaring class with caller-supplied template arguments. Parameter names come from the bundle's
 * parameter map, indexed by the method's position in its class, which is found lazily by walking
 * the class record.
 */
package com.huawei.code.complete.bundle;

import com.carrotsearch.hppc.IntArrayList;
import com.huawei.code.complete.context.ExecutableInvocationContext;
import com.huawei.code.complete.context.TemplateArgs;
import com.huawei.code.complete.context.parameters.ParameterizedType;
import com.huawei.code.complete.features.MethodUsageFeatures;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

public class MethodDeclaration extends MemberDeclaration {

    private final ClassDeclaration clazz;
    /**
     * Index of this method among the class's declared methods, or -1 when unknown;
     * getParameterNames computes it on first need and then keeps it, and equals and hashCode
     * include it.
     */
    private short num;

    public MethodDeclaration(@Nullable ClassDeclaration declaration, @Nullable Bundle owner, int address, short num) {
        super(owner, address);
        this.clazz = declaration;
        this.num = num;
    }

    public IClassDeclaration declaringClass() {
        return clazz;
    }

    public int parameterCount() {
        return getByte(EXTRA_OFFSET);
    }

    private static int parameterCount(Bundle bundle, int methodAddr) {
        return bundle.pool.get(methodAddr + EXTRA_OFFSET);
    }

    /**
     * Static twin of size() for code that only has a pool address. Example: 2 parameters and 1
     * thrown type put the throws count at offset 9+1+8 = 18 and give a size of 9+2+8+4 = 23 bytes.
     */
    static int methodSize(Bundle bundle, int methodAddr) {
        int pc = parameterCount(bundle, methodAddr);
        int throwsCountOffset = EXTRA_OFFSET + 1 + pc * 4;
        int throwsCount = bundle.pool.get(methodAddr + throwsCountOffset);
        return EXTRA_OFFSET + 2 + pc * 4 + throwsCount * 4;
    }


    public String[] parameterTypes() {
        int pc = parameterCount();
        String[] parameterTypes = new String[pc];
        for (int i = 0; i < pc; i++) {
            // Parameter type references are 4 bytes each, starting right after the count byte at
            // offset 10.
            parameterTypes[i] = getString(EXTRA_OFFSET + 1 + i * 4);
        }
        return parameterTypes;
    }

    int size() {
        int pc = parameterCount();
        int throwsCountOffset = EXTRA_OFFSET + 1 + pc * 4;
        int throwsCount = getByte(throwsCountOffset);
        //+1: reading byte at offset throwsCountOffset
        return EXTRA_OFFSET + 2 + pc * 4 + throwsCount * 4;
    }

    public String[] throwTypes() {
        int pc = parameterCount();
        int throwsCountOffset = EXTRA_OFFSET + 1 + pc * 4;
        String[] excTypes = new String[getByte(throwsCountOffset)];
        for (int i = 0; i < excTypes.length; i++) {
            excTypes[i] = getString(throwsCountOffset + 1 + i * 4);
        }
        return excTypes;
    }

    public MethodUsageFeatures usage() {
        Objects.requireNonNull(clazz);
        TypeUsageFeatures usage = clazz.usage();
        // Usage statistics are keyed by method name only, so all overloads share one entry; a
        // missing entry yields a fresh empty MethodUsageFeatures.
        MethodUsageFeatures methodUsageFeatures = usage.usages.get(getName());
        if(methodUsageFeatures != null) return methodUsageFeatures;
        return new MethodUsageFeatures();
    }

    @Override
    public String toString() {
        StringBuilder bld = getSignatureWithoutThrows();
        String[] obj = throwTypes();
        // The output looks like void java.io.Writer.write(int)throws java.io.IOException, with no
        // space before throws and with commas between thrown types but no spaces.
        if (obj.length > 0) bld.append("throws ");
        for (int i = 0; i < obj.length; i++) {
            bld.append(obj[i]);
            if (i != obj.length - 1) bld.append(",");
        }

        return bld.toString();
    }

    /**
     * Created for short individual method signatures
     * Contains less information than full signatures:
     *     0) return type removed
     *     1) package names removed from parameter types. (Inner types marked with $ are not split)
     */
    public String getShortSignature(){
        Objects.requireNonNull(clazz);
        StringBuilder bld = new StringBuilder(clazz.getName())
                .append(".")
                .append(getName()).append('(');
        String[] obj = parameterTypes();

        for (int i = 0; i < obj.length; i++) {
            String str = obj[i];
            // Only the part after the last dot is kept, so java.util.Map$Entry becomes Map$Entry.
            int i1 = str.lastIndexOf('.');
            if(i1 > -1){
                str = str.substring(i1 + 1);
            }
            bld.append(str);

            if (i != obj.length - 1) bld.append(",");
        }
        bld.append(')');

        return bld.toString();
    }

    public StringBuilder getSignatureWithoutThrows() {
        Objects.requireNonNull(clazz);
        // Builds the return type, a space, the fully qualified owner and method name, then the
        // full parameter types, e.g. java.lang.Object java.util.List.get(int).
        StringBuilder bld = new StringBuilder(getType()).append(' ').append(clazz.getName())
                .append(".")
                .append(getName()).append('(');
        String[] obj = parameterTypes();

        for (int i = 0; i < obj.length; i++) {
            bld.append(obj[i]);

            if (i != obj.length - 1) bld.append(",");
        }
        bld.append(')');
        return bld;
    }

    public boolean isConstructor() {
        return getName().equals("<init>");
    }

    public ParameterizedType getGenericReturnType(@Nullable TemplateArgs args) {
        return clazz == null ? null : clazz.resolveMethodGenericReturnType(this, args);
    }

    @Nonnull
    public ParameterizedType[] getGenericArgumentTypes(@Nullable TemplateArgs args) {
        // Without a declaring class an empty array is returned, which keeps the non-null contract.
        return  clazz == null ? new ParameterizedType[0] : clazz.resolveMethodGenericArguments(this, args);
    }

    /**
     * Advanced method for getting argument names of particular overload
     *
     * @return the array of argument names
     */
    @Nonnull
    public String[] getParameterNames() {
        Objects.requireNonNull(bundle);
        Objects.requireNonNull(bundle.store);
        Objects.requireNonNull(clazz);
        // An empty array comes back when the bundle has no parameter-name map, when the map has no
        // entry for this class, or when no entry carries this method's index.
        if (bundle.getParameterMap() != null) {
            //parameterMap[class] = [num, count, nameId1, ..., nameIdCount, num, count, ...]
            IntArrayList intCursors = bundle.getParameterMap().get(clazz.address);
            if (intCursors != null) {
                // Stored declarations can start with num -1, so the index is computed lazily
                // before scanning.
                if (num == -1) initNum(clazz, address);
                int size = intCursors.size();
                int[] buffer = intCursors.buffer;
                for (int pos = 0; pos < size; ) {
                    int mnum = buffer[pos];
                    int count = buffer[pos + 1];
                    if (mnum == num) {
                        String[] result = new String[count];
                        for (int i = 0; i < result.length; i++) {
                            // Name ids are turned into strings through the bundle's store.
                            result[i] = bundle.store.get(buffer[pos + 2 + i]);
                        }
                        return result;
                    }
                    // Skips this entry's two header ints and its count name ids to reach the next
                    // entry; e.g. entries [0,2,a,b,1,1,c] place method 1 at position 4.
                    pos += 2 + count;
                }
            }
        }

        return new String[0];
    }

    private void initNum(ClassDeclaration clazz, int address) {
        Objects.requireNonNull(bundle);
        MethodDeclaration[] methods = clazz.getMethods();
        // Method records follow the field block: a 2-byte field count, fields of EXTRA_OFFSET (9)
        // bytes each, then a 2-byte constructor count.
        int relative = bundle.getFieldOffset(clazz.address);
        int fieldCount = bundle.getShort(relative, clazz.address);
        int methodsOffset = relative + fieldCount * FieldDeclaration.EXTRA_OFFSET + 2;
        //constructors count
        methodsOffset += 2;
        for (int i = 0; i < methods.length; i++) {
            int addr = clazz.address + methodsOffset;
            // Records vary in size, so the walk steps by methodSize until it reaches this method's
            // address; if no record matches, num stays -1.
            if (addr == address) {
                num = (short) i;
                break;
            }
            methodsOffset += methodSize(bundle, addr);
        }
    }

    /**
     * Returns a short signature: return type directly followed by class name, method name and
     * simple parameter type names.
     *
     * @return string short signature
     */
    public String getShortSignatureHash() {
        Objects.requireNonNull(clazz);

        StringBuilder stringBuilder = new StringBuilder();
        String[] parameterTypes = parameterTypes();
        String returnType = getType();
        stringBuilder.append(returnType);
        // The return type is joined to the class name with no separator, e.g.
        // java.lang.Objectjava.util.List.get(int).
        stringBuilder.append(clazz.getName());
        stringBuilder.append(".");
        stringBuilder.append(getName());
        stringBuilder.append('(');

        for (int i = 0; i < parameterTypes.length; i++) {
            // lastIndexOf returns -1 when there is no dot, so the +1 keeps the whole name.
            String parameterType = parameterTypes[i].substring(parameterTypes[i].lastIndexOf('.') + 1);
            stringBuilder.append(parameterType);

            if (i != parameterTypes.length - 1) stringBuilder.append(",");
        }
        stringBuilder.append(')');

        return stringBuilder.toString();
    }

    public boolean isAccessible(@Nullable ExecutableInvocationContext context) {
        // Public methods and methods of interfaces are accessible; a null context denies
        // everything else. Private methods need the same enclosing class, while protected and
        // package-private methods both need the same package.
        if (isPublic() || declaringClass().isInterface()) return true;
        if (context == null) return false;
        if (isPrivate()) {
            return StringUtils.equals(context.scope().getEnclosingClassName(), declaringClass().getName());
        }

        return StringUtils.equals(context.scope().getEnclosingPackage(), declaringClass().getPackage());
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MethodDeclaration)) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }
        MethodDeclaration that = (MethodDeclaration) o;
        // Beyond the superclass's member equality, two methods must also share the index and the
        // declaring class.
        return num == that.num &&
                Objects.equals(clazz, that.clazz);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), clazz, num);
    }
}
