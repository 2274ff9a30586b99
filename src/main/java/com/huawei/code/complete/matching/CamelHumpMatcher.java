/*
 * Matches candidate identifiers against a camel-hump abbreviation. The typed prefix is split once
 * into parts, each candidate is split the same way, and the parts are compared by position.
 */
package com.huawei.code.complete.matching;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

public class CamelHumpMatcher {
    private final List<String> parts;

    public CamelHumpMatcher(@Nullable String prefix) {
        this.parts = customCamelCaseSplit(prefix);
    }

    private List<String> customCamelCaseSplit(String prefix) {
        List<String> result = new ArrayList<>();
        String[] rawResult = StringUtils.splitByCharacterTypeCamelCase(prefix);
        // splitByCharacterTypeCamelCase returns null for null input, so a null prefix gives an
        // empty part list.
        if (rawResult == null) {
            return result;
        }
        for(String camelCasePart: rawResult) {
            if (!camelCasePart.trim().isEmpty()) {
                String current = camelCasePart.trim();
                int idx = 1;
                // An uppercase run is broken into single letters. For example, "ASFRules" arrives
                // as "ASF" and "Rules", and "ASF" then yields "A", "S" and "F".
                while(idx < current.length() && Character.isUpperCase(current.charAt(idx)) && Character.isUpperCase(current.charAt(idx - 1))) {
                    result.add(String.valueOf(current.charAt(idx - 1)));
                    idx += 1;
                }
                if (idx <= current.length()) {
                    result.add(current.substring(idx - 1));
                }
            }
        }
        return result;
    }

    public String getFirstPreffix() {
        if (!this.parts.isEmpty()) {
            return parts.get(0);
        } else {
            return "";
        }
    }

    public boolean matches(@Nullable String string) {
        return matches(string, false);
    }

    boolean matches(String string, boolean strict) {
        // With no parts, every candidate matches, null included.
        if (this.parts.isEmpty()) {
            return true;
        }
        if (string == null || !string.startsWith(getFirstPreffix())) {
            return false;
        }
        List<String> curParts = customCamelCaseSplit(string);
        if (strict && curParts.size() != this.parts.size()) {
            return false;
        }
        if (curParts.size() < this.parts.size()) {
            return false;
        }
        // Index 0 is already covered by the startsWith check. Prefix "gUN" splits into g, U and N,
        // so it matches "getUserName".
        for(int i = 1; i < this.parts.size(); ++i) {
            if (!curParts.get(i).startsWith(this.parts.get(i))) {
                return false;
            }
        }
        return true;
    }
}
