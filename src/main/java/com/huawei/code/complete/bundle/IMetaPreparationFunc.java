package com.huawei.code.complete.bundle;

/**
 * Builds per-class meta data from a wrapper and its declaration. The result type is left to
 * implementations.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public interface IMetaPreparationFunc {
    /**
     * Prepare meta object based on given class.
     *
     * @param cls   the object to prepare the meta data about
     * @param decl  the declaration of the class
     * @return some prepared data for example usages
     */
    Object prepare(ClassWrapper cls, ClassDeclaration decl);
}
