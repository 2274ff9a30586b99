package com.huawei.code.complete.context;

import com.huawei.code.complete.bundle.IClassDeclaration;

/**
 * Resolves class declarations and subtype relations.
 */
public interface IClassResolver {

    /**
     * The collector's implementation rejects a null name with NullPointerException.
     */
    IClassDeclaration resolve(String resultType);

    /**
     * The collector's implementation accepts null for either name.
     */
    boolean isSubtype(String sub, String sup);

}
