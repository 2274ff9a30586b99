/*
 * Loads a class by name via Class.forName, using the loader that loaded this class.
 */
package com.huawei.code.complete.util;

import javax.annotation.Nullable;

public class ClassUtil {
    public static Class<?> forName(@Nullable String name) throws ClassNotFoundException {
        return Class.forName(name);
    }
}
