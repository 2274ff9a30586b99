package com.huawei.code.complete.context;

/**
 * Type of member.
 *
 */
public enum MemberType {
    /**
     * Unlike NewMemberType, there is no UNKNOWN value here.
     */
    FIELD, METHOD
}
