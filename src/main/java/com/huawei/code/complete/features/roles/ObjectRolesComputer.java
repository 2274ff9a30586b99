/*
 * Decides object roles for references in one scope from how they are used there. Closed-state
 * results are cached per reference until positionUpdated clears them. Only CLOSED, NOT_ACCESSIBLE,
 * IMMUTABLE and IO can be true, and every other role is answered false.
 */
package com.huawei.code.complete.features.roles;

import com.huawei.code.complete.context.BasicScope;
import com.huawei.code.complete.context.IAccessOption;
import com.huawei.code.complete.context.IScope;
import com.huawei.code.complete.context.RefUsage;
import com.huawei.code.complete.context.options.RefAccess;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;

public class ObjectRolesComputer implements IRoleAccess {

    private final IScope scope;
    /**
     * Cache from reference text to whether the reference was closed earlier; it becomes stale once
     * the position changes.
     */
    private final Map<String, Boolean> closed = new HashMap<>();

    public ObjectRolesComputer(@Nonnull IScope scope) {
        this.scope = Objects.requireNonNull(scope);
    }

    @Override
    public void positionUpdated() {
        closed.clear();
    }

    private boolean hasRole(String ref, IScope.ReferenceKind kind, ObjectRoles role) {
        switch (role) {
            case CLOSED:
                return isClosed(ref, kind);
            case NOT_ACCESSIBLE:
                // A reference counts as not accessible if it is closed or if the scope rates it
                // null with probability above 0.6; IMMUTABLE uses the same null test.
                return isClosed(ref, kind) || scope.isNull(ref) > 0.6;
            case IMMUTABLE:
                return isImmutable(ref, kind) || scope.isNull(ref) > 0.6;
            default:
                return false;
        }
    }

    @Override
    public boolean hasRole(@Nonnull IAccessOption ref, @Nonnull ObjectRoles role) {
        Objects.requireNonNull(role);
        Objects.requireNonNull(ref);
        if (role == ObjectRoles.IO) {
            return StringUtils.containsAny(ref.resultType(), "Stream", "Reader", "Writer");
        }
        if (ref instanceof RefAccess) {
            return hasRole(ref.toString(), null, role);
        }
        return false;
    }

    boolean hasRole(RefAccess ref, ObjectRoles role) {
        return hasRole(ref.toString(), null, role);
    }

    /**
     * True when some usage before the current position calls a CLOSE-role method directly on this
     * reference, such as r.close() if close maps to CLOSE. A field reference is looked up as
     * this.ref.
     */
    private boolean isClosed(String ref, IScope.ReferenceKind kind) {
        if (kind == IScope.ReferenceKind.FIELD) {
            ref = "this." + ref;
        }
        if (closed.containsKey(ref)) {
            return closed.get(ref);
        }
        List<RefUsage> refUsages = scope.allUsages(ref);
        if (refUsages != null) {
            for (RefUsage refUsage : refUsages) {
                SemanticMethodRole role = MethodRoles.role(refUsage.method, 0);
                if (role == SemanticMethodRole.CLOSE && refUsage.base != null && refUsage.base.equals(ref) && refUsage.before) {
                    closed.put(ref, true);
                    return true;
                }
            }
        }
        closed.put(ref, false);
        return false;
    }

    /**
     * Only a BasicScope can report a reference as immutable, and only when the reference is the
     * base of a loop.
     */
    private boolean isImmutable(String ref, IScope.ReferenceKind kind) {
        return scope instanceof BasicScope && scope.isUsedAsLoopBase(ref);
    }
}
