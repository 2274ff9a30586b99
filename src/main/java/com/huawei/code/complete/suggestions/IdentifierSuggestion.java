/*
 * Represents a type or identifier name as a suggestion, with any generic arguments split off into
 * child IdentifierSuggestions that share its score and import flag. The constructor strips the
 * generics, derives a short class name and stores the full name with '$' turned into '.'.
 * suggestionString rebuilds the text from the short or full name plus the rendered children, and
 * imports gathers the children's imports too.
 */
package com.huawei.code.complete.suggestions;

import com.huawei.code.complete.context.collectors.Types;
import com.huawei.code.complete.util.TypeNameUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;

public class IdentifierSuggestion implements ICompositeSuggestion {
    static final long serialVersionUID = 42;

    @Override
    public boolean completesStatement() {
        return false;
    }

    private final String identifier;

    private final double score;
    private boolean needsImport;
    private final String className;
    private final List<ISuggestion> generics = new ArrayList<>();

    /**
     * score and needsImport must be set before extractGenerics runs, because the children it
     * creates copy both fields; assigning them later would give the children a zero score and no
     * import.
     */
    public IdentifierSuggestion(@Nonnull String identifier, double score, boolean needsImport) {
        Objects.requireNonNull(identifier);
        this.score = score;
        this.needsImport = needsImport;
        identifier = extractGenerics(identifier);
        className = extractClassName(identifier);
        this.identifier = removeDollar(identifier);
    }

    protected String removeDollar(String identifier) {
        return identifier.replace('$', '.');
    }

    /**
     * The identifier passed in has already lost its generics, so the call below normally finds no
     * '<'. For "java.util.Map$Entry" the last '.' comes before "Map$Entry", so the class name is
     * "Map.Entry" and can hold a dot for nested classes.
     */
    private String extractClassName(String identifier) {
        identifier = extractGenerics(identifier);
        int idx = identifier.lastIndexOf(".");
        if (idx > 0) {
            return removeDollar(identifier.substring(idx + 1));
        }
        return removeDollar(identifier);
    }

    private String extractGenerics(String identifier) {
        int lIdx = identifier.indexOf("<");
        int rIdx = identifier.lastIndexOf(">");
        // Needs a '<' after position zero and at least one character between the brackets, so
        // "List<>" stays whole and later drives cursorShift. For "Map<K,V>" the children come from
        // splitting "K,V" and "Map" is returned.
        if (lIdx > 0 && rIdx > (lIdx + 1)) {
            String genericsStr = identifier.substring(lIdx + 1, rIdx).trim();
            if (!genericsStr.isEmpty()) {
                List<String> parts = TypeNameUtil.splitGenericsStr(genericsStr);
                for (String part : parts) {
                    generics.add(new IdentifierSuggestion(part, score, needsImport));
                }
                return identifier.substring(0, lIdx) + identifier.substring(rIdx + 1);
            }
        }
        return identifier;
    }
    @Override
    public double score() {
        return score;
    }

    @Override
    public Set<String> exceptions() {
        return Collections.emptySet();
    }

    @Override
    public Set<String> imports() {
        Set<String> result = new HashSet<>();
        for (ISuggestion generic : generics) {
            result.addAll(generic.imports());
        }
        if (needsImport) {
            String identifier = this.identifier;
            int i = identifier.indexOf('<');

            if (i != -1)
                identifier = identifier.substring(0, i);

            i = identifier.indexOf('[');

            if (i != -1)
                identifier = identifier.substring(0, i);

            // A dot in className marks a nested class, and the outer class is what gets imported.
            // Example: identifier "java.util.Map.Entry", className "Map.Entry", dot 3, end -1, so
            // 9 - 3 = 6 characters are cut, leaving "java.util.Map".
            int dot = className.indexOf('.');
            if (dot != -1) {
                int end = StringUtils.indexOfAny(className, "<[");
                identifier = identifier.substring(0,
                        identifier.length() - ((end == -1 ? className.length() : end) - dot));
            }

            if (!Types.isSimple(identifier)) {
                result.add(identifier);
            }
        }
        return new HashSet<>(result);
    }

    @Override
    public String suggestionString() {
        // With an import the short class name is shown, otherwise the full name. Generic arguments
        // go before any array brackets: base "List[]" with child "String" gives "List<String>[]".
        String base = needsImport ? className : identifier;
        if (generics.size() > 0) {
            String genericsStr = generics.stream()
                    .map(ISuggestion::suggestionString)
                    .collect(Collectors.joining(","));
            int arr = base.indexOf('[');
            if (arr == -1) {
                arr = base.length();
            }
            return base.substring(0, arr) + "<" + genericsStr + ">" + base.substring(arr);
        }
        return base;
    }

    @Override
    public int cursorShift() {
        // An identifier kept as "X<>" moves the caret back one place, between the angle brackets.
        if (identifier.endsWith("<>")) {
            return -1;
        }
        return 0;
    }

    public String getIdentifier() {
        return identifier;
    }

    @Override
    public List<ISuggestion> getChildSuggestions() {
        return generics;
    }

    @Override
    public String toString() {
        return "IdentifierSuggestion{" + "identifier='" + identifier + '\'' + '}';
    }

    public void setNeedsImport(boolean needsImport) {
        this.needsImport = needsImport;
    }

    public boolean isNeedsImport() {
        return needsImport;
    }
}
