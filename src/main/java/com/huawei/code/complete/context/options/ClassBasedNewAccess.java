/*
 * Base for options that produce a value directly from a class declaration. Each one is a leaf: its
 * plain and simplified forms are a one-element list of itself, it is its own root, it has no base,
 * it contains no other option, it is always completed and it scales by 1.0. Both its receiver type
 * and its result type are the declared class name.
 */
package com.huawei.code.complete.context.options;

import com.huawei.code.complete.bundle.IClassDeclaration;
import com.huawei.code.complete.context.AccessOptionKind;
import com.huawei.code.complete.context.ExecutableInvocationContext;
import com.huawei.code.complete.context.IAccessOption;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public abstract class ClassBasedNewAccess implements IAccessOption, IConstructorAccess {
    protected final IClassDeclaration declaration;

    /**
     * Package-visible flag. Nothing in this class sets it after construction.
     */
    boolean notNeedNew;

    public ClassBasedNewAccess(@Nonnull IClassDeclaration declaration) {
        this.declaration = Objects.requireNonNull(declaration);
    }

    @Override
    public abstract IConstructorAccess withNotNeedsNew(boolean notNeedsNew);

    @Override
    public String toString() {
        return "new " + declaration.getName() + "()";
    }

    @Override
    public List<IAccessOption> toPlain() {
        return Collections.singletonList(this);
    }

    @Override
    public RefAccess base() {
        return null;
    }

    @Override
    public AccessOptionKind kind() {
        return AccessOptionKind.NEW;
    }

    @Override
    public int complexity() {
        // The lowest cost. CallAccess adds its constructor premium of 4 on top of this 1.
        return 1;
    }

    @Override
    public Collection<IAccessOption> simplifyBase() {
        return Collections.singletonList(this);
    }

    @Override
    public String baseType() {
        return declaration.getName();
    }

    @Override
    public String resultType() {
        return declaration.getName();
    }

    @Override
    public double scaleCoef(@Nullable ExecutableInvocationContext context) {
        return 1.0;
    }

    @Override
    public boolean contains(@Nullable IAccessOption o) {
        return false;
    }

    @Override
    public IAccessOption root() {
        return this;
    }

    @Override
    public boolean isCompleted() {
        return true;
    }

    public IClassDeclaration declaration() {
        return declaration;
    }

}
