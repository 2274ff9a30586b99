package com.huawei.code.complete.context;

/**
 * Value for code completion and static analysis.
 */
public enum Nullity {
    /**
     * UNKNOWN when neither NULL nor NOTNULL can be decided.
     */
    NULL, NOTNULL, UNKNOWN
}
