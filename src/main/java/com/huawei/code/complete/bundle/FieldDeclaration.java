/*
 * Wraps a field record of a bundle together with its declaring class. It prints the field as
 * name:type and judges visibility from the caller's enclosing class and package. Equality adds the
 * declaring class to the superclass check.
 */
package com.huawei.code.complete.bundle;

import com.huawei.code.complete.context.ExecutableInvocationContext;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

public class FieldDeclaration extends MemberDeclaration{

    private final ClassDeclaration declaration;

    public FieldDeclaration(@Nullable Bundle owner, @Nullable ClassDeclaration clazz, int address) {
        super(owner, address);
        this.declaration = clazz;
    }

    @Override
    public String toString() {
        return getName() + ":" + getType();
    }

    public IClassDeclaration declaringClass() {
        return declaration;
    }

    public boolean isAccessible(@Nonnull ExecutableInvocationContext ctx) {
        Objects.requireNonNull(ctx);
        // Because && binds tighter than ||, the field is accessible when it is public, when it is
        // private and the caller's enclosing class has the declaring class's name, or when it is
        // not private and both lie in the same package.
        return isPublic() || isPrivate() && StringUtils.equals(ctx.scope().getEnclosingClassName(), declaringClass().getName()) ||
                !isPrivate() && StringUtils.equals(ctx.scope().getEnclosingPackage(), declaringClass().getPackage());
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof FieldDeclaration)) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }
        FieldDeclaration that = (FieldDeclaration) o;
        return Objects.equals(declaration, that.declaration);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), declaration);
    }
}
