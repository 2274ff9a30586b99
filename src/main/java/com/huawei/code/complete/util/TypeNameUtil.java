package com.huawei.code.complete.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

public class TypeNameUtil {
    /**
     * Remove generics from type name
     * for example it replaces java.util.List&lt;T&gt; with java.util.List
     * @param origType original type
     * @return name of type without info about generics
     */
    public static String withoutGenerics(@Nonnull String origType) {
        Objects.requireNonNull(origType);
        // Cuts at the first '<', so anything after the generics, such as '[]', is dropped as well.
        int idx = origType.indexOf('<');
        if (idx >= 0) {
            return origType.substring(0, idx);
        }
        return origType;
    }

    public static String getBaseType(@Nonnull String origType){
        Objects.requireNonNull(origType);
        // If either bracket is absent the minimum is -1 and the name is returned as is; 'int[][]'
        // gives 'int'.
        int idx = Math.min(origType.indexOf('['), origType.indexOf(']'));
        if (idx >= 0) {
            return origType.substring(0, idx);
        }
        return origType;
    }

    public static String flattenArrayMarker(@Nonnull String origType) {
        Objects.requireNonNull(origType);
        // Merges adjacent dimensions: 'int[][]' becomes 'int[]'.
        return origType.replaceAll("]\\[", "");
    }

    /**
     * Convert type with full qualifier name into shortened version with
     * shortened package names, also inside generics
     * @param typeName full qualified type name
     * @return shorted version of type name.
     *      For example java.util.HashMap&lt;java.lang.String,java.lang.Object&gt; into
     *      HashMap&lt;String,Object&gt;
     */
    public static String shorten(@Nonnull String typeName) {
        Objects.requireNonNull(typeName);
        int lIdx = typeName.indexOf("<");
        int rIdx = typeName.lastIndexOf(">");
        // lIdx > 0 skips a leading '<'; rIdx > lIdx + 1 requires something between the brackets.
        if (lIdx > 0 && rIdx > lIdx + 1) {
            String genericsStr = typeName.substring(lIdx + 1, rIdx).trim();
            if (!genericsStr.isEmpty()) {
                // Each top-level argument is shortened recursively and rejoined without spaces,
                // e.g. 'java.util.Map<java.lang.String,java.util.List<java.lang.Integer>>' gives
                // 'Map<String,List<Integer>>'.
                List<String> parts = splitGenericsStr(genericsStr);
                String shortenedTypes = parts.stream()
                        .map(TypeNameUtil::shorten)
                        .collect(Collectors.joining(","));
                String nonGeneric = typeName.substring(0, lIdx);
                int ptIdx = nonGeneric.lastIndexOf(".");
                if (ptIdx > 0) {
                    nonGeneric = nonGeneric.substring(ptIdx + 1);
                }
                return nonGeneric + "<" + shortenedTypes + ">";
            }
        }
        // Non-generic path: keeps the text after the last dot.
        int ptIdx = typeName.lastIndexOf(".");
        if (ptIdx > 0) {
            return typeName.substring(ptIdx + 1);
        }
        return typeName;
    }

    /**
     * Flattens to raw names in order, e.g. 'Map<String,List<Integer>>' gives [Map, String, List,
     * Integer]; null or empty gives an empty list.
     */
    public static List<String> splitToAtomic(@Nullable String generalClassName) {
        if (StringUtils.isEmpty(generalClassName)) {
            return Collections.emptyList();
        }
        int idx = generalClassName.indexOf("<");
        if (idx > 0) {
            int endIdx = generalClassName.lastIndexOf(">");
            if (endIdx > idx) {
                List<String> result = new ArrayList<>();
                result.add(generalClassName.substring(0, idx));
                String genericPart = generalClassName.substring(idx + 1, endIdx);
                List<String> genericParts = splitGenericsStr(genericPart);
                for (String part : genericParts) {
                    result.addAll(splitToAtomic(part));
                }
                return result;
            }
        }
        return Collections.singletonList(generalClassName);
    }

    public static List<String> splitGenericsStr(@Nonnull String genericsStr) {
        Objects.requireNonNull(genericsStr);
        // lvl is the nesting depth; only commas at depth 0 separate arguments. Pieces are not
        // trimmed, so 'A, B' gives ['A', ' B'].
        int lvl = 0;
        int startIdx = 0;
        List<String> result = new ArrayList<>();
        for (int i = 0; i < genericsStr.length(); i++) {
            char c = genericsStr.charAt(i);
            if (c == '<') {
                lvl++;
            } else if (c == '>') {
                lvl--;
            } else if (c == ',') {
                if (lvl == 0) {
                    result.add(genericsStr.substring(startIdx, i));
                    startIdx = i + 1;
                }
            }
        }

        // A blank tail is dropped, so '' gives [] and 'A,' gives [A], but the empty middle piece
        // in 'A,,B' is kept.
        String tail = genericsStr.substring(startIdx);
        if (!tail.trim().isEmpty()){
            result.add(tail);
        }
        return result;
    }

    static String getClassName(String type) {
        int lastPt = type.lastIndexOf('.');
        // lastPt > 0 leaves a name whose only dot is at the start unchanged; 'java.util.List'
        // gives 'List'.
        if (lastPt > 0 && lastPt < type.length()) {
            return type.substring(lastPt + 1);
        }
        return type;
    }

    /**
     * Get package from a non-generic java type
     * e.g., java.util.List is parsed into %java.util% package,
     * similarly java.util.List.SubType is parsed into %java.util%
     *
     * @param type java type, must be non-generic
     * @return the package string
     */
    public static String getPackageName(@Nonnull String type) {
        Objects.requireNonNull(type);
        // The first uppercase letter marks the class name; 'java.util.Map.Entry' gives
        // 'java.util'. With no uppercase letter, or none right after a dot, e.g. 'int', the whole
        // string is returned.
        int nameIdx = -1;
        for (int i = 0; i < type.length(); i++) {
            if (Character.isUpperCase(type.charAt(i))) {
                nameIdx = i;
                break;
            }
        }
        if (nameIdx > 0 && type.charAt(nameIdx - 1) == '.') {
            return type.substring(0, nameIdx - 1);
        }
        return type;
    }

    /**
     * Computes {@code getPackageNameDistance} for the packages of two types
     *
     * @param type1 first type in question
     * @param type2 second type in question
     * @return distance between packages of two types
     */
    static double getPackageDistanceForTypes(String type1, String type2) {
        String package1 = TypeNameUtil.getPackageName(type1);
        String package2 = TypeNameUtil.getPackageName(type2);
        return getPackageNameDistance(package1, package2);

    }

    public static double getPackageNameDistance(@Nonnull String package1, @Nonnull String package2) {
        Objects.requireNonNull(package1);
        Objects.requireNonNull(package2);
        // Segments compare case-insensitively from the start and stop at the first mismatch.
        String[] segments1 = package1.split("\\.");
        String[] segments2 = package2.split("\\.");
        int similarCnt = 0;
        int maxLen = Math.max(segments1.length, segments2.length);
        for (int i = 0; i < Math.min(segments1.length, segments2.length); ++i) {
            if (segments1[i].equalsIgnoreCase(segments2[i])) {
                similarCnt++;
            } else {
                break;
            }
        }
        // Reached only when both names split into no segments, e.g. '.'.
        if (maxLen == 0) {
            return 1.0;
        }
        // Result lies in (0, 1]: 'java.util' vs 'java.util.concurrent' gives 1 - 1/3 ≈ 0.67;
        // identical 'java.util' gives 0.5, never 0.
        return 1 - Math.max(0, similarCnt - 1) * 1.0 / maxLen;  //the first shared segment is not counted
    }

}
