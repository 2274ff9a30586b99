/*
 * Answers whether an access option plays an object role; positionUpdated resets any cached
 * per-position state.
 */
package com.huawei.code.complete.features.roles;

import com.huawei.code.complete.context.IAccessOption;

public interface IRoleAccess {

    boolean hasRole(IAccessOption ref, ObjectRoles role);

    void positionUpdated();
}
