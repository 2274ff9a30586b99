/*
 * Classifies method names into semantic roles using two tables read from classpath resources when
 * the class loads: whole names are checked first, then the first camel-case word. If reading
 * fails, the error is reported, and lookups that miss the tables end in the default roles.
 */
package com.huawei.code.complete.features.roles;

import com.huawei.code.ast.usagedata.UsageDataService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

public class MethodRoles {

    private static final Map<String, SemanticMethodRole> PREFIX_MAP = new HashMap<>();
    private static final Map<String, SemanticMethodRole> FULL_MAP = new HashMap<>();

    static {
        try {
            fillMap(MethodRoles.class.getResourceAsStream("/prefix-rolemap.txt"), PREFIX_MAP);
            fillMap(MethodRoles.class.getResourceAsStream("/name-rolemap.txt"), FULL_MAP);
        } catch (IOException e) {
            UsageDataService.reportError(e);
        }
    }

    /**
     * Returns the role of an exact name match, else the role of the first camel-case word, else
     * CALC when parts is zero and UNC otherwise; a null name always gives UNC. For getName with no
     * full entry, the word get is looked up.
     */
    public static SemanticMethodRole role(@Nullable String methodName, int parts) {
        if (methodName != null) {
            if (FULL_MAP.containsKey(methodName)) {
                return FULL_MAP.get(methodName);
            }
            String[] strings = StringUtils.splitByCharacterTypeCamelCase(methodName);
            if (PREFIX_MAP.containsKey(strings[0])) {
                return PREFIX_MAP.get(strings[0]);
            }
            if (parts == 0) {
                return SemanticMethodRole.CALC;
            }
        }
        return SemanticMethodRole.UNC;
    }

    /**
     * Reads lines of the form name:ROLE into the map, trimming both sides. A line whose value
     * starts with a digit is skipped, and a value that is not a SemanticMethodRole name throws
     * IllegalArgumentException.
     */
    private static void fillMap(InputStream resourceAsStream, Map<String, SemanticMethodRole> roles) throws IOException {
        try (InputStreamReader inputStreamReader = new InputStreamReader(resourceAsStream)) {
            try (BufferedReader reader = new BufferedReader(inputStreamReader)) {
                while (true) {
                    String readLine = reader.readLine();
                    if (readLine == null) break;
                    int colon = readLine.indexOf(":");
                    String prefix = readLine.substring(0, colon).trim();
                    String role = readLine.substring(colon + 1).trim();
                    if (Character.isDigit(role.charAt(0))) {
                        continue;
                    }
                    SemanticMethodRole semanticMethodRole = SemanticMethodRole.valueOf(role);
                    roles.put(prefix, semanticMethodRole);
                }
            }
        }
    }
}
