/*
 * Serves per-method argument value statistics loaded from the /argv.dat resource. The holder class
 * creates the single instance, and with it the map, on the first getInstance call.
 */
package com.huawei.code.complete.bundle;

import com.huawei.code.complete.util.ObjectUtil;

import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;

public class ArgValueInfoProvider implements IArgInfoProvider {

    private final Map<String, Map<Integer, ArgumentValuesInfo>> infoMap = (Map<String, Map<Integer, ArgumentValuesInfo>>)
            ObjectUtil.loadFromStream(BiStatProvider.class.getResourceAsStream("/argv.dat"));

    private ArgValueInfoProvider() {
    }
    private static class LazyHolder {
        private static final ArgValueInfoProvider INSTANCE = new ArgValueInfoProvider();
    }

    public static IArgInfoProvider getInstance() {
        return LazyHolder.INSTANCE;
    }
    @Override
    public Map<Integer, ArgumentValuesInfo> info(@Nonnull MethodDeclaration declaration) {
        Objects.requireNonNull(declaration);
        // The key joins the class name and method name with no separator, so class a.B and method
        // foo give a.Bfoo. An unknown method yields null.
        return infoMap.get(declaration.declaringClass().getName()+declaration.getName());
    }
}
