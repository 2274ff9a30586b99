/*
 * Semantic roles of a method as classified by MethodRoles. The last five describe non-call
 * expressions in the role hashes built by HashesStorage.
 */
package com.huawei.code.complete.features.roles;

public enum SemanticMethodRole {
    ADD,
    REMOVE,
    CREATE,
    BUILD,
    WRITE,
    READ,
    FIND,
    ITERATE,
    PROC,
    HANDLE,
    ACT,
    ACTION,
    LOAD,
    SAVE,
    INIT_PROP,
    INIT,
    REGISTER,
    OPEN,
    CLOSE,
    SEND,
    VISIT,
    CONDITION_VISIT,
    LOG,
    COPY,
    MODIFY,
    COMMIT,
    POSITION,
    GET,
    FOR,
    CALC,
    SET,
    TEST,
    CONDITION,
    CONVERT,
    TRANSFORM,
    CHECK,
    SIZE,
    TEST_C,
    CONDITION_CHECK,
    STOP,
    START,
    EXIT,
    THROW,
    MOCK,
    UNC,
    LITERAL,
    REF,
    CONST,
    CLASS,
    CONSTRUCTOR;

    /**
     * True only for ADD, REMOVE, SET and MODIFY; HashesStorage uses it to halve parameter scores.
     */
    public boolean isModifyRole() {
        return this == ADD || this == REMOVE || this == SET || this == MODIFY;
    }
}
