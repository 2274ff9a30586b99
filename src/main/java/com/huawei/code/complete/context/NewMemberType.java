package com.huawei.code.complete.context;

/**
 * Type of member which may be unknown.
 *
 */
public enum NewMemberType {
    /**
     * UNKNOWN marks a member whose kind is not decided.
     */
    FIELD, METHOD, UNKNOWN
}
