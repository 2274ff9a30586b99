/*
 * Roles an object reference can play, queried through IRoleAccess.hasRole.
 */
package com.huawei.code.complete.features.roles;

public enum ObjectRoles {
    FRESH,
    NORMAL,
    CLOSED,
    NOT_ACCESSIBLE,
    IMMUTABLE,
    SINGLETON,
    LISTENER,
    FUNCTIONAL_INTERFACE,
    CLOSABLE,
    IO
}
