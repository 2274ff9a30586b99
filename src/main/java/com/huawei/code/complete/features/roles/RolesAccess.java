/*
 * Deserializes a SemanticRolesStorage from the prod_consumer_rolemap.obj resource once, at class
 * initialization, and hands the same object to every caller.
 */
package com.huawei.code.complete.features.roles;

import com.huawei.code.complete.util.ObjectUtil;

public class RolesAccess {

    private static final SemanticRolesStorage STORAGE =
            (SemanticRolesStorage) ObjectUtil.loadFromStreamQuietly(
                    RolesAccess.class.getResourceAsStream("/prod_consumer_rolemap.obj"));

    public static SemanticRolesStorage getInOutStorage() {
        return STORAGE;
    }
}
