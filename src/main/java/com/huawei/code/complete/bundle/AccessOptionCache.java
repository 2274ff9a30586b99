/*
 * Groups access-option producers by class declaration name. addOptionProperties appends a producer
 * to the list for a name, and getOptionsProperties returns that list.
 */
package com.huawei.code.complete.bundle;

import com.huawei.code.complete.context.IAccessOptionProducer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

public class AccessOptionCache {
    private final Map<String, List<IAccessOptionProducer>> cache = new HashMap<>();

    void addOptionProperties(String classDeclarationName, IAccessOptionProducer optionProducer) {
        cache.computeIfAbsent(classDeclarationName, k -> new ArrayList<>()).add(optionProducer);
    }

    public boolean contains(@Nullable String classDeclarationName) {
        return cache.containsKey(classDeclarationName);
    }

    public List<IAccessOptionProducer>  getOptionsProperties(@Nullable String classDeclarationName) {
        // For an unknown name this stores a new empty list, so contains then returns true for that
        // name. A null name is accepted as an ordinary HashMap key.
        return cache.computeIfAbsent(classDeclarationName, o -> new ArrayList<>());
    }

}
