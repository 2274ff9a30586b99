/*
 * Builds a Patricia trie keyed by short type names, where each key holds the distinct paths under
 * which that short name occurred. A prefix lookup on short names can then return every qualified
 * variant.
 */
package com.huawei.code.other;

import com.huawei.code.types.TypeName;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;

import org.apache.commons.collections4.trie.PatriciaTrie;

public class TrieHelper {

    public static PatriciaTrie<List<String>> buildPrefixTreeForTypes(@Nonnull Collection<String> types) {
        Objects.requireNonNull(types);
        // String can have several locations
        PatriciaTrie<List<String>> result = new PatriciaTrie<>();
        // careful! e.g. Consumer differs from java.util.function.Consumer
        for (String type : types) {
            final TypeName typeName = TypeName.fromString(type);
            String shortName = typeName.getShortName();
            String path = typeName.getPath();

            // Repeated full names add nothing. A short name seen under two different paths keeps
            // both under one key, in first-seen order.
            if (result.containsKey(shortName)) {
                List<String> locations = result.get(shortName);

                if (!locations.contains(path)) {
                    locations.add(path);
                }
            } else {
                // Wrapped in an ArrayList because singletonList is fixed-size, and later paths are
                // appended to this list in place.
                List<String> toPut = new ArrayList<>(
                        Collections.singletonList(path)
                );
                result.put(shortName, toPut);
            }
        }
        return result;
    }
}
