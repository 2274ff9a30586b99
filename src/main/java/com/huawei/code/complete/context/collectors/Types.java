/*
 * Static helpers that reason about type names as plain strings. They map primitives to their
 * wrapper classes and back, decide which names count as simple, and test widening conversions
 * between primitive types. They also extract array element types and detect JDK types. All lookup
 * tables are filled once in static initializers. NORMAL_TO_PRIMITIVE is built by inverting
 * PRIMITIVE_TO_NORMAL, so the two maps always agree.
 */
package com.huawei.code.complete.context.collectors;

import com.huawei.code.complete.bundle.IClassDeclaration;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.objectweb.asm.Type;

public class Types {

    /**
     * canBeReturned treats this name like void: not a returnable type.
     */
    public static final String UNKNOWN = "unknown";
    private static final Map<String, String> PRIMITIVE_TO_NORMAL = new HashMap<>();
    private static final Map<String, String> NORMAL_TO_PRIMITIVE;
    private static final Set<String> PRIMITIVE_TYPES = new HashSet<>(Arrays.asList("boolean", "char", "byte", "short",
            "int", "long", "float", "double"));


    static {
        PRIMITIVE_TO_NORMAL.put("int", "java.lang.Integer");
        PRIMITIVE_TO_NORMAL.put("double", "java.lang.Double");
        PRIMITIVE_TO_NORMAL.put("long", "java.lang.Long");
        PRIMITIVE_TO_NORMAL.put("boolean", "java.lang.Boolean");
        PRIMITIVE_TO_NORMAL.put("float", "java.lang.Float");
        PRIMITIVE_TO_NORMAL.put("short", "java.lang.Short");
        PRIMITIVE_TO_NORMAL.put("byte", "java.lang.Byte");
        PRIMITIVE_TO_NORMAL.put("char", "java.lang.Character");
        // Collectors.toMap throws on duplicate keys; the eight distinct wrapper names keep the
        // inverted map valid.
        NORMAL_TO_PRIMITIVE = PRIMITIVE_TO_NORMAL.entrySet().stream().collect(Collectors.toMap(Map.Entry::getValue, Map.Entry::getKey));
    }

    /**
     * Fully qualified names that isSimple accepts besides wrapper classes and names without a dot.
     */
    static Set<String> lsTypes = new HashSet<>();
    /**
     * Both arrays run from narrowest to widest, and castsPrimitive relies on that index order.
     */
    private final static String[] INT_TYPES = {"byte", "short", "int", "long"};
    private final static String[] FLOAT_TYPES = {"float", "double"};

    static {
        lsTypes.add(String.class.getName());
        lsTypes.add(Object.class.getName());
    }

    public static boolean isSimple(@Nonnull IClassDeclaration type) {
        Objects.requireNonNull(type);
        return isSimple(type.getName());
    }

    public static boolean canBeReturned(@Nullable String type) {
        return type != null && !type.isEmpty() && !isVoid(type) && !UNKNOWN.equals(type);
    }

    public static boolean isVoid(@Nullable String type) {
        // equalsIgnoreCase returns false for null, so a null type is never void.
        return "void".equalsIgnoreCase(type);
    }

    public static boolean isSimple(@Nullable String type) {
        if (type == null) {
            return false;
        }
        // Any name without a dot counts as simple, including primitives, primitive arrays such as
        // "int[]" and unqualified class names.
        if (type.indexOf('.') == -1) {
            return true;
        }
        if (NORMAL_TO_PRIMITIVE.containsKey(type)) {
            return true;
        }
        return lsTypes.contains(type);
    }

    public static boolean castsPrimitive(@Nonnull String fromType, @Nonnull String toType) {
        Objects.requireNonNull(fromType);
        Objects.requireNonNull(toType);
        // Lowercasing ignores case, so "Long" and "long" compare alike.
        fromType = StringUtils.lowerCase(fromType);
        toType = StringUtils.lowerCase(toType);
        if (fromType.equals(toType)) {
            return true;
        }
        // Within the integral order a cast is allowed toward a wider or equal type. For example,
        // byte to long gives 0 ≤ 3, so true, while long to int gives 3 > 2, so false. The idxFrom
        // > -1 guard stops an unknown source (index -1) from matching everything.
        int idxFrom = ArrayUtils.indexOf(INT_TYPES, fromType);
        int idxTo = ArrayUtils.indexOf(INT_TYPES, toType);
        if (idxTo >= idxFrom && idxFrom > -1) {
            return true;
        }
        int floatIdxFrom = ArrayUtils.indexOf(FLOAT_TYPES, fromType);
        int floatIdxTo = ArrayUtils.indexOf(FLOAT_TYPES, toType);
        if (floatIdxTo >= floatIdxFrom && floatIdxFrom > -1) {
            return true;
        }
        // Any integral type widens to either float type, so int to double is true, while double to
        // int falls through to false.
        return idxFrom >= 0 && floatIdxTo >= 0;
    }

    public static boolean castsToInt(@Nonnull String type) {
        // For example, "short" and "byte" give true, and "long" or "double" give false.
        return castsPrimitive(type, "int");
    }

    public static boolean isGeneric(@Nonnull String resultType) {
        Objects.requireNonNull(resultType);
        return resultType.contains("<");
    }

    public static boolean isArray(@Nonnull String resultType) {
        Objects.requireNonNull(resultType);
        return resultType.indexOf('[') != -1;
    }

    public static String fromArray(@Nonnull String name) {
        Objects.requireNonNull(name);
        // Only one dimension is stripped, so "int[][]" gives "int[]". Other names are parsed as
        // JVM descriptors with ASM; for example, "[Ljava/lang/String;" gives "java.lang.String". A
        // descriptor that fails to parse is returned unchanged.
        if (name.endsWith("[]")) {
            return name.substring(0, name.lastIndexOf('['));
        } else {
            try {
                return Type.getType(name).getElementType().getClassName();
            } catch (Exception e) {
                return name;
            }
        }
    }

    public static boolean isPureFunctional(@Nonnull String name) {
        Objects.requireNonNull(name);
        // This is a substring test, so names in subpackages, or with the package text anywhere in
        // them, also count.
        return name.contains("java.util.function");
    }

    private static String stripBrackets(String name) {
        int idx = name.indexOf("[");
        // A name that begins with '[' (index 0) is returned whole, so descriptor forms are not cut
        // to an empty string.
        if (idx > 0) {
            return name.substring(0, idx);
        }
        return name;
    }

    public static boolean isPrimitive(@Nullable String name) {
        if (name == null) {
            return false;
        }
        String stripped = stripBrackets(name);
        // "int[]" is stripped to "int" and counts as primitive; isNonArrayPrimitive rejects the
        // same name.
        return stripped.indexOf('.') == -1 && PRIMITIVE_TYPES.contains(stripped);
    }

    public static boolean isNonArrayPrimitive(@Nullable String name) {
        if (name == null) {
            return false;
        }
        return name.indexOf('.') == -1 && PRIMITIVE_TYPES.contains(name);
    }

    public static boolean isJDKType(@Nullable String typeName) {
        if (typeName == null) {
            return false;
        }
        // Primitives and primitive arrays also count as JDK types, and "org.w3c." matches anywhere
        // in the name, not just at the start.
        return typeName.startsWith("java.") || typeName.startsWith("javax.") || typeName.contains("org.w3c.") || isPrimitive(typeName);
    }

    static String getNormalByPrimitive(@Nullable String name) {
        return PRIMITIVE_TO_NORMAL.get(name);
    }

    static String getPrimitiveByNormal(@Nullable String name) {
        return NORMAL_TO_PRIMITIVE.get(name);
    }

    public static boolean isJavaLangObject(@Nullable String type) {
        return Object.class.getName().equals(type);
    }
}
