/*
 * Pairs a name with a kind as one value for lookups. Equality and hashing both use that pair, so
 * two keys with the same name and kind find the same entry in hash maps and sets, including when
 * one or both parts are null.
 */
package com.huawei.code.data.collection.dataflow;

import java.util.Objects;

/**
 * Key of a data-flow node: its name and kind. The kind may be null.
 */
public class NodeKey {
    private final String name;

    private final NodeKind kind;

    public NodeKey(String name, NodeKind kind) {
        this.name = name;
        this.kind = kind;
    }

    public String getName() {
        return name;
    }

    public NodeKind getKind() {
        return kind;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof NodeKey)) {
            return false;
        }
        NodeKey other = (NodeKey) o;
        // Kind is compared with ==, by identity. Name goes through Objects.equals, so two null
        // names match.
        return Objects.equals(name, other.name) && kind == other.kind;
    }

    @Override
    public int hashCode() {
        // Objects.hash over the same two fields keeps hashCode consistent with equals.
        return Objects.hash(name, kind);
    }

    @Override
    public String toString() {
        return name + ":" + kind;
    }
}
