/*
 * A serializable comparator that ranks class declarations by the newCount in each one's usage
 * record, largest first, and rejects null arguments.
 */
package com.huawei.code.complete.context;

import com.huawei.code.complete.bundle.IClassDeclaration;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * Orders classes by descending count of instance creations.
 */
public class BasicNewInstanceSorter implements Comparator<IClassDeclaration>, Serializable {

    private static final long serialVersionUID = 2653783053952362158L;

    @Override
    public int compare(@Nonnull IClassDeclaration o1, @Nonnull IClassDeclaration o2) {
        Objects.requireNonNull(o1);
        Objects.requireNonNull(o2);
        // The arguments are swapped to get descending order: newCounts of 7 and 3 give
        // Integer.compare(3, 7) = -1, so the class with 7 sorts first.
        return (Integer.compare(o2.usage().newCount, o1.usage().newCount));

    }


}
